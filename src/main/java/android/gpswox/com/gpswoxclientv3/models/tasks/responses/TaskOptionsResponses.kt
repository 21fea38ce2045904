/*
 * Task status and priority options, each an id with a title, and their list replies.
 */
package android.gpswox.com.gpswoxclientv3.models.tasks.responses

data class TaskOption(val id: Int = 0, val title: String = "")

data class GetTaskStatusesResponse(val items: List<TaskOption> = emptyList())

data class GetTaskPrioritiesResponse(val items: List<TaskOption> = emptyList())
