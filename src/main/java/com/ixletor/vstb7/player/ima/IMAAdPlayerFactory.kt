package com.ixletor.vstb7.player.ima

import android.content.Context
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.ima.ads.ImaAdPlayer
import com.ixletor.vstb7.player.ima.model.GoogleIMAAdRequest

/**
 * This class provides a method to wrap a player with IMA.
 *
 */
object IMAAdPlayerFactory
{
    /**
     * Produces an [AdComposedPlayer] with the specified parameters.
     *
     * @throws UnsupportedOperationException if the [adRequest] is not compatible with this player.
     */
    fun imaAdComposedPlayerWith(appContext: Context, contentPlayer: Player, adRequest: AdRequest): AdComposedPlayer
    {
        // Only GoogleIMAAdRequest is supported. Any other AdRequest implementation falls to the
        // else branch and throws instead of returning a player.
        when (adRequest)
        {
            is GoogleIMAAdRequest -> {
                // The type check smart-casts adRequest, so it is passed as a GoogleIMAAdRequest.
                return ImaAdPlayer(appContext, contentPlayer, adRequest)
            }
            else -> throw UnsupportedOperationException("adRequest of type ${adRequest::class.java} is not supported yet!")
        }
    }
}
