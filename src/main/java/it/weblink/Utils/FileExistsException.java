package it.weblink.Utils;

/**
 * Eccezione lanciata quando si cerca di sovrascrivere un file esistente
 */
public class FileExistsException extends Exception {
    
    /**
     * A fixed value keeps the serialized form stable across builds.
     */
    private static final long serialVersionUID = 1L;

    public FileExistsException(String msg) {
        super(msg);
    }

}
