/*
 * Runs a chunked, pull-driven file transfer with one chat peer over text messages whose
 * "key:value" fields are separated by NUL characters. To send, sendFile or sendStream records a
 * ChatInfo in sendInfos and sends a trans_file? offer. The peer then asks for data with
 * receive_file_data carrying a position, and each request is answered with one send_file_data
 * chunk of at most 8192 bytes, read from the file or from the stream kept in pendingStreams. To
 * receive, trans_file? creates an entry in recvInfos, requestData asks for position 0, and each
 * incoming chunk is written at its position and answered with the next position or with
 * receive_file_ok. Cancel and failure headers drop the entry from its map and close any pending
 * stream, and the three maps and two buffers are shared by all transfers of this instance.
 */
package app.chat2

import android.os.Handler
import app.chat.ChatRecordStore
import com.aldaza.javavncsrv.ChatActivity
import com.aldaza.javavncsrv.util.ChatInfo
import aldaza.com.util.GNSocket
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.ConcurrentHashMap

/**
 * Implements TransferListener so that cancelTransfer and requestData can be called with a ChatInfo
 * that this class created and stored under its id.
 */
class FileTransferManager(mChatView: ChatActivity, mMsgHandler: Handler, sFileDir: String): TransferListener {
    private val chatView = mChatView
    private val msgHandler = mMsgHandler
    /**
     * Ids start at 100 and grow by one after each offer; the same number is sent as the "id" field
     * and, as a decimal string, keys sendInfos and pendingStreams.
     */
    private var nextTransId = 100
    private var dirPath: String = sFileDir

    /**
     * Shared by every stream send; one read per request fills at most 8192 bytes, which caps the
     * chunk size.
     */
    private val streamBuffer: ByteArray = ByteArray(8192)
    /**
     * Used for file sends and cleared after each chunk, so every channel read fills it again from
     * index 0.
     */
    private var channelBuffer: ByteBuffer = ByteBuffer.allocate(8192)
    /**
     * Keyed by the transfer id as a decimal string; outgoing tasks stay here until they finish,
     * fail or are cancelled.
     */
    private val sendInfos = ConcurrentHashMap<String, ChatInfo>(3)
    private val recvInfos = ConcurrentHashMap<String, ChatInfo>(3)
    /**
     * Holds the input stream of a stream send between the offer and the end of the transfer.
     */
    private val pendingStreams = ConcurrentHashMap<String, SendFileInfo>(3)

    companion object {
        /** 单个文件大小限制：200MB */
        const val MAX_FILE_SIZE = 200L * 1024 * 1024
    }

    /**
     * Appends a trailing '/' so that dirPath plus a bare file name forms a path; sFileDir must not
     * be empty, because its last character is read.
     */
    init {
        if( sFileDir[ sFileDir.length-1 ] != '/' ) {
            dirPath += "/"
        }
    }

    /**
     * 通过路径发送文件（需要文件可读权限）
     */
    fun sendFile(sPath: String) {
        // An unreadable path, or a directory, returns before any list entry or message is created.
        if( !isReadableFile(sPath) ) {
            return
        }

        val sendFile = File(sPath)
        val fileLen = sendFile.length()

        var sFileName = sPath
        var nPos = sPath.lastIndexOf('/')
        // "dir/a.txt" yields "a.txt"; a slash at index 0 does not pass the nPos > 0 test, so
        // "/a.txt" is used unchanged as the name.
        if( nPos > 0 ) {
            sFileName = sPath.substring(nPos+1)
        }

        val info = chatView.addChatInfo(ChatInfo.ChatType.OutputFile, sFileName)
        info?.path = sPath
        info?.fileSize = fileLen
        info?.state = ChatInfo.TransFileState.Send_Wait_Accept
        info?.id = nextTransId
        // If addChatInfo returned null, the safe calls above did nothing and the !! here throws a
        // NullPointerException.
        sendInfos.put(nextTransId.toString(), info!!)

        // The offer carries the id, display name, source path and byte size; the last field has no
        // trailing NUL, and the length passed is the string's character count.
        var sMsg = "header:trans_file?\u0000"
        sMsg += "id:${nextTransId}\u0000"
        sMsg += "file_name:${sFileName}\u0000"
        sMsg += "source_file:${sPath}\u0000"
        sMsg += "file_size:${fileLen}"
        GNSocket.SendMsgByStun(chatView.clientId, chatView.chatIndex, sMsg, sMsg.length)

        // The counter advances only after the offer went out, so the map key and the sent id are
        // the same number.
        nextTransId += 1
        chatView.notifyChatChanged(ChatInfo.ChatType.OutputFile)
    }

    /**
     * 文件流传输
     * @param sName 文件名
     * @param nLen 文件大小（字节）
     * @param inputStream 文件输入流
     */
    fun sendStream(sName: String, nLen: Int, inputStream: InputStream) {
        if (sName.isEmpty()) return
        // Negative sizes and sizes above MAX_FILE_SIZE are ignored without any message to the
        // peer.
        if (nLen < 0 || nLen > MAX_FILE_SIZE) {
            return
        }

        val info = chatView.addChatInfo(ChatInfo.ChatType.OutputFile, sName)
        // An empty path marks this as a stream send; the receive_file_data branch checks the path
        // to decide between pendingStreams and reading a file.
        info?.path = ""
        info?.fileSize = nLen.toLong()
        info?.state = ChatInfo.TransFileState.Send_Wait_Accept
        info?.id = nextTransId
        sendInfos.put(nextTransId.toString(), info!!)

        var sMsg = "header:trans_file?\u0000"
        sMsg += "id:${nextTransId}\u0000"
        sMsg += "file_name:${sName}\u0000"
        // A stream has no source path, so its name is sent in both fields.
        sMsg += "source_file:${sName}\u0000"
        sMsg += "file_size:${nLen}"
        GNSocket.SendMsgByStun(chatView.clientId, chatView.chatIndex, sMsg, sMsg.length)

        // Save stream for later retrieval after accept
        pendingStreams[nextTransId.toString()] = SendFileInfo(sName, nLen, inputStream)

        nextTransId += 1
        chatView.notifyChatChanged(ChatInfo.ChatType.OutputFile)
    }

    /**
     * needsSeek stays true until the first data request, which is the only one whose position
     * moves the stream; position counts the bytes consumed from the stream.
     */
    data class SendFileInfo(val fileName: String, val fileLen: Int, var inputStream: InputStream) {
        var needsSeek: Boolean = true
        var position: Long = 0
    }

    /**
     * 处理消息
     */
    fun handleMessage(sClientID: String, nIndex: Int, sHeader: String, mapValue: HashMap<String, String>, transData: ByteArray?): Boolean {
        var bRet = false
        val sTransID = mapValue["id"]
        if( sTransID.isNullOrEmpty() ) {
            return false
        }

        println("jsjkdjfkkjl=" + sHeader)
        when( sHeader) {
            /** 对方取消接收或拒绝文件 */
            "cancel_receive_file", "refuse_trans_file", "refuse_trans"-> {
                bRet = true
                val info = sendInfos.remove(sTransID)
                if( info != null ) {
                    info.state = ChatInfo.TransFileState.Send_Remote_Cancel
                    info.chatType = ChatInfo.ChatType.InputFileCancellation
                    chatView.notifyChatChanged(info.chatType)
                }
                closePendingStream(sTransID)
            }
            /** 对方取消发送文件 */
            "cancel_send_file"-> {
                bRet = true
                val info = recvInfos.remove(sTransID)
                if( info != null ) {
                    info.state = ChatInfo.TransFileState.Recv_Remote_Cancel
                    info.chatType = ChatInfo.ChatType.InputFileCancellation
                    chatView.notifyChatChanged(info.chatType)
                }
                closePendingStream(sTransID)
            }
            /** 发起传输文件夹，统一拒绝 */
            "trans_folder?"-> {
                bRet = true
                // 直接拒绝
                val sMsg = "header:refuse_trans\u0000id:${sTransID}"
                GNSocket.SendMsgByStun(chatView.clientId, chatView.chatIndex, sMsg, sMsg.length)
            }
            /** 发起传输文件 */
            "trans_file?"-> {
                bRet = true
                // A missing file_size throws a NullPointerException and a non-numeric one a
                // NumberFormatException, both out of handleMessage; sizes from 0 to 200 MB are
                // accepted.
                val nSize = mapValue["file_size"]!!.toLong()
                if( nSize >= 0 && nSize <= MAX_FILE_SIZE ) {
                    val sFileName = mapValue["file_name"]!!
                    val info = chatView.addChatInfo(ChatInfo.ChatType.InputFile, sFileName)!!
                    // 只取文件名部分，防止写到接收目录之外
                    info.path = dirPath + File(sFileName).name
                    info.fileSize = nSize
                    info.sourceFile = mapValue["source_file"]
                    info.state = ChatInfo.TransFileState.Recv_Wait_Accept
                    // The id must parse as an Int here, or the offer fails with an exception after
                    // the list entry was added.
                    info.id = sTransID.toInt()
                    recvInfos.put(sTransID, info)
                    chatView.notifyChatChanged(ChatInfo.ChatType.InputFile)
                }else {
                    AppLog.info("recv big file, refuse:" + nSize)
                    val sMsg = "header:refuse_trans\u0000id:${sTransID}"
                    GNSocket.SendMsgByStun(chatView.clientId, chatView.chatIndex, sMsg, sMsg.length)
                }
                // The notification is shown for accepted and refused offers alike.
                NotificationHelper.getInstance(chatView).show(chatView.getIntent(), "帮我吧客户端", "你收到一条新消息", 8, "generalnotice")
            }
            "send_file_data"-> {
                bRet = true
                val info = recvInfos.get(sTransID)
                if( info == null ) {
                    // 找不到接收任务，通知失败
                    notifyFailure(false, sTransID)
                    return true
                }
                if( transData == null ) {
                    info.state = ChatInfo.TransFileState.Recv_Fail
                    notifyFailure(false, sTransID)
                    return true
                }

                // 开始接收文件
                info.state = ChatInfo.TransFileState.Recv_Running
                var recvFile: RandomAccessFile? = null
                try {
                    val sPos = mapValue["position"]!!
                    val sLen = mapValue["data_length"]!!
                    val nPos = sPos.toLong()
                    val nLen = sLen.toLong()
                    val nFileSize  = info.fileSize
                    // 数据位置或长度无效、超出文件大小，接收失败
                    if( nPos < 0 || nLen < 0 || nLen > transData.size || nPos > nFileSize - nLen ) {
                        info.state = ChatInfo.TransFileState.Recv_Fail
                        notifyFailure(false, sTransID)
                        return true
                    }

                    // The file is opened again for every chunk and closed before the reply is
                    // sent. The first chunk drops what an older file of that name held.
                    recvFile = RandomAccessFile(info.path, "rw")
                    if( nPos == 0L ) recvFile.setLength(0)
                    recvFile.seek(nPos)
                    recvFile.write(transData, 0, nLen.toInt())
                    recvFile.close()
                    // Progress grows by the bytes written in this chunk.
                    info.updateProgress(nLen.toInt())

                    var sMsg: String
                    // Example: with fileSize 10000, a chunk at 8192 of 1808 bytes reaches 10000
                    // and finishes; a chunk at 0 of 8192 bytes asks for position 8192 next. An
                    // empty file finishes on its first chunk.
                    if( nPos + nLen >= nFileSize ) { // 完成
                        info.state = ChatInfo.TransFileState.Recv_Finish
                        recvInfos.remove(sTransID)
                        sMsg = "header:receive_file_ok\u0000id:${sTransID}"
                        // The record is updated with the final path, size and name, and with the
                        // value 2 as passed.
                        ChatRecordStore.getInstance(chatView).updateFileInfo(info.msgId, info.path, 2, info.fileSize.toString(), info.fileName)
                    }
                    else {
                        sMsg = "header:receive_file_data\u0000"
                        sMsg += "id:${sTransID}\u0000"
                        sMsg += "position:${nPos+nLen}"
                    }
                    GNSocket.SendMsgByStun(chatView.clientId, chatView.chatIndex, sMsg, sMsg.length)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                    try {
                        recvFile?.close()
                    } catch (ie: IOException) {
                        ie.printStackTrace()
                    }
                    info.state = ChatInfo.TransFileState.Recv_Fail
                    notifyFailure(false, sTransID)
                }
                // Reached after a chunk is written or a failure is caught; the early returns above
                // skip it.
                chatView.notifyChatChanged(ChatInfo.ChatType.InputFile)
            }
            // 对方发送文件失败
            "send_file_fail"-> {
                bRet = true
                val info = recvInfos.remove(sTransID)
                if( info != null ) {
                    info.state = ChatInfo.TransFileState.Recv_Fail
                    chatView.notifyChatChanged(ChatInfo.ChatType.InputFile)
                }
                // On this receive path pendingStreams normally holds nothing under the id, so the
                // call only clears it if present.
                closePendingStream(sTransID)
            }
            "receive_file_data"-> {
                bRet = true
                val info = sendInfos.get(sTransID)
                if( info == null ) {
                    notifyFailure(true, sTransID)		// 找不到任务，通知失败
                    return true
                }
                // The requested position is echoed back unchanged in the reply.
                val sPos = mapValue["position"]!!
                val nPos = sPos.toLong()

                if( info.path.isNullOrEmpty() ) {	// 流传输情况
                    val streamInfo = pendingStreams[sTransID]
                    if( streamInfo == null ) {
                        sendInfos.remove(sTransID)
                        notifyFailure(true, sTransID)
                        return true
                    }
                    // Only the first request can move the stream: a resume position above 0 is
                    // skipped once and credited to progress. Later requests read on sequentially,
                    // whatever position they carry.
                    if( streamInfo.needsSeek ) {
                        streamInfo.needsSeek = false
                        if( nPos > 0 ) {
                            streamInfo.inputStream.skip(nPos)
                            streamInfo.position = nPos
                            info.updateProgress(nPos.toInt())
                        }
                    }
                    // Reads up to 8192 bytes; fewer is possible, and the peer learns the real
                    // count from data_length.
                    val nLen = streamInfo.inputStream.read(streamBuffer)
                    // The stream ended before its declared size.
                    if( nLen < 0 ) {
                        info.state = ChatInfo.TransFileState.Send_Fail
                        closePendingStream(sTransID)
                        notifyFailure(true, sTransID)
                        return true
                    }
                    streamInfo.position += nLen
                    var sMsg = "header:send_file_data\u0000"
                    sMsg += "id:${sTransID}\u0000"
                    sMsg += "position:${sPos}\u0000"
                    sMsg += "data_length:${nLen}\u0000"
                    sMsg += "data:"
                    // The header text and the first nLen bytes of streamBuffer go out together as
                    // one data message.
                    GNSocket.SendFileDataByStun(chatView.clientId, chatView.chatIndex, sMsg, sMsg.length, streamBuffer, nLen)
                    info.updateProgress(nLen)
                } else {
                    // When the first request asks for a position above 0, the bytes before it
                    // count as already sent; the state check limits this to the request that comes
                    // before Send_Running.
                    if( nPos > 0 && ChatInfo.TransFileState.Send_Wait_Accept == info.state ) {
                        info.updateProgress(nPos.toInt())
                    }
                    var sendFile: RandomAccessFile? = null
                    try {
                        // The file is opened for each chunk and closed right after one positional
                        // channel read of up to 8192 bytes at nPos.
                        sendFile = RandomAccessFile(info.path, "r")
                        val sendData: FileChannel = sendFile.channel
                        val nLen = sendData.read(channelBuffer, nPos)
                        sendFile.close()
                        sendFile = null

                        var sMsg = "header:send_file_data\u0000"
                        sMsg += "id:${sTransID}\u0000"
                        sMsg += "position:${sPos}\u0000"
                        sMsg += "data_length:${nLen}\u0000"
                        sMsg += "data:"
                        GNSocket.SendFileDataByStun(chatView.clientId, chatView.chatIndex, sMsg, sMsg.length, channelBuffer.array(), nLen)
                        // The backing array's first nLen bytes were sent; clear resets the buffer
                        // position for the next read.
                        channelBuffer.clear()
                        info.updateProgress(nLen)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        try {
                            sendFile?.close()
                        } catch (ie: Exception) {
                            ie.printStackTrace()
                        }
                        info.state = ChatInfo.TransFileState.Send_Fail
                        notifyFailure(true, sTransID)
                        // Returning here skips the state change below, so a failed send keeps
                        // Send_Fail.
                        return true
                    }
                }
                chatView.notifyChatChanged(ChatInfo.ChatType.OutputFile)
                // Every served chunk leaves the task in Send_Running, which also ends the one-time
                // resume credit above.
                info.state = ChatInfo.TransFileState.Send_Running
            }
            // 对方接收文件失败
            "receive_file_fail"-> {
                bRet = true
                // The peer failed to store the data, so the send entry ends as failed and any
                // stream is closed.
                val info = sendInfos.remove(sTransID)
                if( info != null ) {
                    info.state = ChatInfo.TransFileState.Send_Fail
                    info.chatType = ChatInfo.ChatType.InputFileCancellation
                    chatView.notifyChatChanged(info.chatType)
                }
                closePendingStream(sTransID)
            }
            // 对方成功保存文件
            "receive_file_ok"-> {
                bRet = true
                // Success removes the entry, marks it finished and stores the final file details
                // in the chat record.
                val info = sendInfos.remove(sTransID)
                if( info != null ) {
                    info.state = ChatInfo.TransFileState.Send_Finish
                    chatView.notifyChatChanged(ChatInfo.ChatType.InputFile)
                    ChatRecordStore.getInstance(chatView).updateFileInfo(info.msgId, info.path, 2, info.fileSize.toString(), info.fileName)
                }
                closePendingStream(sTransID)
            }
        }
        return bRet
    }

    /**
     * 移除并关闭流传输的输入流
     */
    fun closePendingStream(sTransID: String) {
        // Removing first means a second call for the same id finds nothing and closes nothing; an
        // IOException from close propagates to the caller.
        val streamInfo = pendingStreams.remove(sTransID)
        streamInfo?.inputStream?.close()
    }

    /**
     * 取消文件传输
     */
    override fun cancelTransfer(info: ChatInfo) {
        // The task leaves the map it lives in. For an InputFile this side tells the peer it stops
        // receiving, and otherwise that it stops sending.
        var sMsg: String
        // A receive-side cancel leaves pendingStreams alone, since only sends put streams there.
        if( ChatInfo.ChatType.InputFile == info.chatType ) {
            recvInfos.remove(info.id.toString())
            info.state = ChatInfo.TransFileState.Recv_User_Cancel
            sMsg = "header:cancel_receive_file"
        }
        else {
            sendInfos.remove(info.id.toString())
            closePendingStream(info.id.toString())
            info.state = ChatInfo.TransFileState.Send_User_Cancel
            sMsg = "header:cancel_send_file"
        }
        sMsg += "\u0000id:${info.id}"
        GNSocket.SendMsgByStun(chatView.clientId, chatView.chatIndex, sMsg, sMsg.length)

        chatView.notifyChatChanged(info.chatType)
    }

    /**
     * 请求从头开始接收文件数据
     */
    override fun requestData(info: ChatInfo) {
        // Always asks for position 0, so the sender starts from the beginning and the first chunk
        // empties any older file at the receive path.
        var sMsg = "header:receive_file_data\u0000"
        sMsg += "id:${info.id}\u0000"
        sMsg += "position:0"

        GNSocket.SendMsgByStun(chatView.clientId, chatView.chatIndex, sMsg, sMsg.length)
    }

    /**
     * 通知失败
     */
    fun notifyFailure(bSend: Boolean, sTransID: String) {
        // When bSend is true this side is the sender. The task is removed from the matching map,
        // the peer is told which side failed and the list shows the new state.
        val sMsg: String
        // Streams are not closed here; the callers that need it call closePendingStream
        // themselves.
        if( bSend ) {
            sendInfos.remove(sTransID)
            sMsg = "header:send_file_fail\u0000id:${sTransID}"
        }else {
            recvInfos.remove(sTransID)
            sMsg = "header:receive_file_fail\u0000id:${sTransID}"
        }
        GNSocket.SendMsgByStun(chatView.clientId, chatView.chatIndex, sMsg, sMsg.length)
        chatView.notifyChatChanged(if( bSend ) ChatInfo.ChatType.OutputFile else ChatInfo.ChatType.InputFile)
    }

    /**
     * 校验文件路径有效性
     */
    fun isReadableFile(sPath: String): Boolean {
        // Returns false for a missing path, a directory or a file without read permission.
        val file = File(sPath)
        return file.exists() && file.isFile && file.canRead()
    }
}
