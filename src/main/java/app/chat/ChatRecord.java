/*
 * Holds one chat message as mutable public fields that mirror the columns of the group message
 * table, which ChatRecordStore writes in insertMessage and fills back in readMessages. Each
 * accessor only reads or writes the matching field, so direct field access is equivalent. Sorting
 * a list of records with compareTo puts the newest message first.
 */
package app.chat;

public class ChatRecord  implements Comparable<ChatRecord>{
	/**
	 * Has a getter but no setter; readMessages assigns the field directly, and it stays 0 when
	 * nothing sets it.
	 */
	public int holderType = 0;
	public String loginUserJid;
	public String chatRoomJid;
	public String message;
	/**
	 * Serves as the sort key in compareTo and as the row key in ChatRecordStore.updateFileInfo, so
	 * two messages with equal times cannot be told apart there.
	 */
	public long messageTime;
	public int messageType;
	public String filePath;
	public float audioDuration;   //语音时长
	public String fileName;
	public long fileSize;
	public String downloadUrl;
	public int fileLoadState;
	public int audioReadState; //audio 是否已读
	public int imageWidth;
	public int imageHeight;
	public String chatVisitorName;
	public String chatServiceName;
	public String chatServiceJid;
	public String chatVisitorJid;
    /**
     * Kept only in memory: insertMessage and readMessages neither store nor restore it, and it has
     * a setter but no getter.
     */
    public int uploadProgress ;
    /**
     * Persisted in the messageid column, separate from the table's autoincrement _id, which is
     * never copied into a record.
     */
    public long messageId;
    
	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public String getLoginUserJid() {
		return loginUserJid;
	}

	public void setLoginUserJid(String loginUserJid) {
		this.loginUserJid = loginUserJid;
	}
	
	public void setUploadProgress(int progress)
	{
	     this.uploadProgress = progress ;    
	}
	
	public long getMessageTime() {
		return messageTime;
	}
	
	public void setMessageTime(long messageTime) {
		this.messageTime = messageTime;
	}
	
	public float getAudioDuration() {
		return audioDuration;
	}

	public void setAudioDuration(float audioDuration) {
		this.audioDuration = audioDuration;
	}


	public String getChatRoomJid() {
		return chatRoomJid;
	}

	public void setChatRoomJid(String chatRoomJid) {
		this.chatRoomJid = chatRoomJid;
	}

	public String getChatVisitorName() {
		return chatVisitorName;
	}

	public void setChatVisitorName(String chatVisitorName) {
		this.chatVisitorName = chatVisitorName;
	}

	public String getChatServiceName() {
		return chatServiceName;
	}

	public void setChatServiceName(String chatServiceName) {
		this.chatServiceName = chatServiceName;
	}

	public String getChatVisitorJid() {
		return chatVisitorJid;
	}

	public void setChatVisitorJid(String chatVisitorJid) {
		this.chatVisitorJid = chatVisitorJid;
	}

	public String getChatServiceJid() {
		return chatServiceJid;
	}

	public void setChatServiceJid(String chatServiceJid) {
		this.chatServiceJid = chatServiceJid;
	}

	public int getHolderType() {
		return holderType;
	}
	
	public int getAudioReadState() {
		return audioReadState;
	}

	public void setAudioReadState(int audioReadState) {
		this.audioReadState = audioReadState;
	}
	
	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getFileLoadState() {
		return fileLoadState;
	}
	
	public void setFileLoadState(int fileLoadState) {
		this.fileLoadState = fileLoadState;
	}
	
	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	   
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}
	
	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	} 
	
    @Override
    public int compareTo(ChatRecord another) {
        return Long.compare(another.getMessageTime(), getMessageTime());
    }
}
