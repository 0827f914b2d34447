package epson.print.service;

/**
 * 印刷キャンセル時のローカルでの処理中断を意味する。
 *
 */
public class LocalInterrupt extends Exception{
	
}
