/*
 * The custom event list, a single custom event, and the reply to creating one, which carries the
 * new event.
 */
package android.gpswox.com.gpswoxclientv3.models.setup.custom_events

data class CustomEventsData(val items: List<CustomEvent> = emptyList())

/** value: the event's message. */
data class CustomEvent(val id: Int = 0, val value: String? = null)

data class CustomEventResponse(val status: Int = 0, val item: CustomEvent? = null)
