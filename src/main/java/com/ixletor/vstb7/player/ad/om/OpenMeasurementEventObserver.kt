package com.ixletor.vstb7.player.ad.om

/**
 * Observer of the OMSDK integration lifecycle.
 */
interface OpenMeasurementEventObserver
