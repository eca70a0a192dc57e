package com.ixletor.vstb7.player.event

/**
 * Indicates that the player received a timeline event from the media stream. This should generally be processed
 * only when a live video player window is active, though it is currently possible to receive these events with
 * Video-on-Demand assets. These events vary between different Player implementations.
 *
 * @property eventString The String property used to allow cross-platform event handling.
 */
enum class StreamTimelineEvent (val eventString: String) {

    /**
     * Blackout events. Refer to {@link BlackoutMetadata}.
     */
    BLACKOUT            ("blackout"),

    /**
     * This event indicates that the current {@link FavoriteChannel} has started broadcasting a new live programing.
     *
     * @see NowPlayingInformation for details on the new information.
     */
    LIVE_EVENT_START    ("liveEventStart"),

    /**
     * This event indicates that the current {@link FavoriteChannel} has ended broadcasting a live programing.
     *
     * @see NowPlayingInformation for details on the ended live programming.
     */
    LIVE_EVENT_END      ("liveEventEnd"),

    /**
     * Similar to [LIVE_EVENT_START], but is generally the ambiguous event that indicates a new host program or
     * underlying stream passes the start time of the program, or the associated logical program.
     */
    LIVE_PROGRAM_START  ("liveProgramStart"),

    /**
     * This event indicates that the current {@link FavoriteChannel} has ended broadcasting a live programing,
     * though is filtered back to the program controller in order to provide an error free experience. This event may
     * not be applicable to all host streams.
     *
     * @see NowPlayingInformation for details on the ended live programming.
     */
    LIVE_PROGRAM_END    ("liveProgramEnd"),

    /**
     * Indicates an overflow stream ended and returned to a predefined stream URL. This event may not be applicable to
     * all host streams.
     */
    OVERFLOW_EVENT_END  ("overflowEventEnd"),

    /**
     * Lambda event for when a game event is provided by the host stream.
     */
    GAME_EVENT          ("gameEvent"),

    /**
     * Lambda event for when game information is provided by the host stream.
     */
    GAME_INFO           ("gameInfo"),

    /**
     * Place holder event for handling.
     */
    UNKNOWN             ("unknown")

}
