/*
 * Carries one string code to EventBus subscribers, such as DialogHelper's answers.
 */
package app.chat2

/**
 * EventBus 消息
 */
class MessageEvent(private val message: String) {
    fun getMessage(): String {
        return message
    }
}
