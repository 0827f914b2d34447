/*
 * Checked error for a file-format failure; the file name stays null until setFileName is called,
 * and the no-argument form uses a fixed Japanese message.
 */
package com.epson.iprint.shared;

class FileFormatErrorException extends SharedDataException{
    private  String fileName;

    public FileFormatErrorException(){
        super("ファイルフォーマットエラー");
    }
    public FileFormatErrorException(String message, Throwable cause){
        super(message, cause);
    }
    public FileFormatErrorException(String message){
        super(message);
    }

    public  String getFileName(){ return fileName; }
    public void setFileName(String name){fileName = name;}
}
