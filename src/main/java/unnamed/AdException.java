/*
 * Checked exception carrying only a message, passed to its superclass.
 */
package unnamed;

public final class AdException extends Exception{
    public AdException(String str){
        super(str);
    }
}
