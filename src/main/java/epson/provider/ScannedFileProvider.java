package epson.provider;

/**
 * スキャンしたファイル専用のProviderです。
 */
public class ScannedFileProvider extends IAFileProvider {
}
