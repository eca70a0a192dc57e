@file:JvmName("QPNxgYouboraReporterKt")

package com.ixletor

/**
 * Tag used by this module's logger.
 */
internal const val MODULE_NAME = "QPNxgYouboraReporter"

/* Youbora configure constants */
internal const val ACCOUNT_CODE = "accountCode"
/**
 * These strings must match the keys in the options map sent from JavaScript. A renamed key is
 * simply treated as absent.
 */
internal const val IS_OFFLINE = "isOffline"
internal const val USER_NAME = "userName"
internal const val USER_TYPE = "userType"
internal const val ANONYMMOUSE_USER = "anonymousUser"
internal const val ENABLED = "enabled"
internal const val HTTP_SECURE = "httpSecure"
internal const val PARSE_HLS = "parseHls"
internal const val PARSE_CDN_NAME_HEADER = "parseCdnNameHeader"
internal const val PARSE_CDN_NODE = "parseCdnNode"
internal const val NETWORK_OBFUSCATE_IP = "networkObfuscateIp"
internal const val NETWORK_IP = "networkIP"
internal const val NETWORK_ISP = "networkIsp"
internal const val NETWORK_CONNECTION_TYPE = "networkConnectionType"
internal const val AUTO_DETECT_BACKGROUND = "autoDetectBackground"
internal const val DEVICE_NAME = "deviceName"
internal const val DEVICE_CODE = "deviceCode"
internal const val DEVICE_MODEL = "deviceModel"
internal const val DEVICE_BRAND = "deviceBrand"
internal const val DEVICE_TYPE = "deviceType"
internal const val DEVICE_OS_NAME = "deviceOsName"
internal const val DEVICE_OS_VERSION = "deviceOsVersion"
internal const val APP_NAME = "appName"
internal const val APP_RELEASE_VERSION = "appReleaseVersion"
internal const val HOST = "host"
internal const val FORCE_INIT = "forceInit"
internal const val EXPERIMENT_IDS = "experimentIds"
/**
 * Read through toArrayList, so only the string entries of this array reach Youbora.
 */
internal const val PARSE_CDN_NODE_LIST = "parseCdnNodeList"
/**
 * The JavaScript keys use the spelling "smartswitch" with a lowercase s, which differs from the
 * constant names.
 */
internal const val SMART_SWITCH_CONFIG_CODE = "smartswitchConfigCode"
internal const val SMART_SWITCH_GROUP_CODE = "smartswitchGroupCode"
internal const val SMART_SWITCH_CONTRACT_CODE = "smartswitchContractCode"
internal const val IS_INFINITY = "isInfinity"

/**
 * Media keys read by configureYouboraMediaOptions. They can change on every call, unlike the
 * options set once at construction.
 */
internal const val CONTENT_TITLE = "contentTitle"
internal const val CONTENT_RESOURCE = "contentResource"
internal const val CONTENT_DURATION = "contentDuration"
internal const val CONTENT_BITRATE = "contentBitrate"
internal const val CONTENT_IS_LIVE = "contentIsLive"
internal const val PROGRAM = "program"
internal const val CONTENT_TRANSACTION_CODE = "contentTransactionCode"
internal const val CONTENT_THROUGHPUT = "contentThroughput"
internal const val CONTENT_RENDITION = "contentRendition"
internal const val CONTENT_CDN = "contentCdn"
internal const val CONTENT_FPS = "contentFps"
internal const val CONTENT_STREAMING_PROTOCOL = "contentStreamingProtocol"
internal const val CONTENT_IS_LIVE_NO_SEEK = "contentIsLiveNoSeek"

/**
 * The value is a nested map whose values are read as strings into a Bundle.
 */
internal const val CONTENT_METADATA = "contentMetadata"
/**
 * Custom dimension keys. All twenty are set together by configureCustomDimensionOptions.
 */
internal const val CUSTOM_DIMENSION_1 = "customDimension1"
internal const val CUSTOM_DIMENSION_2 = "customDimension2"
internal const val CUSTOM_DIMENSION_3 = "customDimension3"
internal const val CUSTOM_DIMENSION_4 = "customDimension4"
internal const val CUSTOM_DIMENSION_5 = "customDimension5"
internal const val CUSTOM_DIMENSION_6 = "customDimension6"
internal const val CUSTOM_DIMENSION_7 = "customDimension7"
internal const val CUSTOM_DIMENSION_8 = "customDimension8"
internal const val CUSTOM_DIMENSION_9 = "customDimension9"
internal const val CUSTOM_DIMENSION_10 = "customDimension10"
internal const val CUSTOM_DIMENSION_11 = "customDimension11"
internal const val CUSTOM_DIMENSION_12 = "customDimension12"
internal const val CUSTOM_DIMENSION_13 = "customDimension13"
internal const val CUSTOM_DIMENSION_14 = "customDimension14"
internal const val CUSTOM_DIMENSION_15 = "customDimension15"
internal const val CUSTOM_DIMENSION_16 = "customDimension16"
internal const val CUSTOM_DIMENSION_17 = "customDimension17"
internal const val CUSTOM_DIMENSION_18 = "customDimension18"
internal const val CUSTOM_DIMENSION_19 = "customDimension19"
internal const val CUSTOM_DIMENSION_20 = "customDimension20"
