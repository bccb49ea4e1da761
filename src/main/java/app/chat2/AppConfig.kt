package app.chat2

/**
 * The app's server addresses; a test or a try points them at a server on this machine.
 */
object AppConfig {
    /** 服务台接口地址 */
    var apiUrl = "https://mapi.helpdesk.example"

    /** 版本信息地址 */
    var updateInfoUrl = "https://download.updates.example/androidinfo.txt"

    @JvmStatic
    fun get(): AppConfig = this
}
