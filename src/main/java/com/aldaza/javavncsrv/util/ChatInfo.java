/*
 * Holds one chat-list row as public mutable fields, with accessors for file transfers. The
 * three-argument constructor sets type, time and text and reuses the text as the file name; the
 * six-argument one adds a picture and its size. setItem turns an Item into a one-entry extList,
 * and updateProgress accumulates transfer progress in transferred.
 */
package com.aldaza.javavncsrv.util;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the chat list: a message, a picture, a shake or a file transfer.
 */
public class ChatInfo {
    /**
     * ChatActivityTest shows sent text as OutputMsg and a stored received picture as InputImg.
     */
    public enum ChatType {
        InputMsg, OutputMsg, InputPhiz, InputImg, OutputImg, InputFile, OutputFile, InputShake,
        OutputShake, InputRecord, LocalRecord, InputFileCancellation, ClearMsg
    }

    public enum TransFileState {
        Send_Wait_Accept, Send_Running, Send_User_Cancel, Send_Remote_Cancel, Send_Finish, Send_Fail,
        Recv_Wait_Accept, Recv_Running, Recv_User_Cancel, Recv_Remote_Cancel, Recv_Finish, Recv_Fail
    }

    /**
     * A picture that belongs to a received message.
     */
    public static class Item {
        private int type;
        private int state;
        private int progress;
        private String filePath;

        public void setType(int type) {
            this.type = type;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }

    /**
     * A picture inside a text: type 0 is a file, index its place in the text.
     */
    public static class ExtMessage {
        public int type;
        public int index;
        public String path;
    }

    public ChatType chatType;
    /** 时间，显示在标签之后 */
    public String time;
    public String msg;
    public String imagePath;
    /**
     * The pixel size of a picture row, as set by ToastUtil.setChatImageBounds; it is 0 x 0 when
     * the file is not a picture.
     */
    public int imageWidth;
    public int imageHeight;
    public List<ExtMessage> extList;
    public Item item;
    /** 存储时间，ChatRecordStore 以 messagetime 找到该记录 */
    public long msgId;

    // 文件传输
    public int id;
    /**
     * setFilePath writes this field together with imagePath, and filePath() reads it back.
     */
    public String path;
    public String fileName;
    public long fileSize;
    public String sourceFile;
    public TransFileState state;
    /**
     * A running byte count. Only updateProgress changes it, and nothing here resets it.
     */
    public long transferred;

    public ChatInfo(ChatType type, String time, String msg) {
        this.chatType = type;
        this.time = time;
        this.msg = msg;
        // fileName starts as the message text, so a row whose msg is a file name already has that
        // name.
        this.fileName = msg;
    }

    public ChatInfo(ChatType type, String time, String msg, String imagePath, int width, int height) {
        this(type, time, msg);
        this.imagePath = imagePath;
        this.imageWidth = width;
        this.imageHeight = height;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setItem(Item item) {
        // Replaces any earlier extList with one ExtMessage for the item's file. Its type and index
        // stay 0, which means a file at position 0.
        this.item = item;
        ExtMessage ext = new ExtMessage();
        ext.path = item.getFilePath();
        extList = new ArrayList<ExtMessage>();
        extList.add(ext);
    }

    public void setTimestamp(long time) {
        // setTimestamp and getTimestamp are a second way to read and write msgId.
        msgId = time;
    }

    public long getTimestamp() {
        return msgId;
    }

    public void setFilePath(String filePath) {
        // Both fields get the same value, so picture rows and file rows read one path.
        path = filePath;
        imagePath = filePath;
    }

    public String filePath() {
        return path;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String fileName() {
        return fileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long fileSize() {
        return fileSize;
    }

    public void updateProgress(int size) {
        // Adds a chunk size to the long total: three chunks of 4096 give 12288.
        transferred += size;
    }

    public long transferredSize() {
        return transferred;
    }

    public void setTransState(TransFileState state) {
        this.state = state;
    }

    public TransFileState getTransState() {
        return state;
    }
}
