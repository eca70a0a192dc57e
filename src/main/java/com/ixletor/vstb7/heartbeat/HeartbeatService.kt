package com.ixletor.vstb7.heartbeat

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.model.HeartbeatResponse

/**
 * Interface definition to perform network heartbeat reporting
 */
interface HeartbeatService {
    /**
     * Performs the heartbeat operation
     *
     * @param heartbeatToken Heartbeat token for the current heartbeat
     * @param offsetMs The heartbeat offset time value. Null to skip time specific updates.
     *
     * @return The heartbeat service response if the request succeeds,
     * otherwise an error instance describing the failure.
     */
    suspend fun heartbeat(heartbeatToken: String,
                          offsetMs: Long? = null
    ): Result<HeartbeatResponse, out Error>
}
