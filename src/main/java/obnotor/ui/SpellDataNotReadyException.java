/*
 * Unchecked exception that SpellControl.check treats as a source with no text left.
 */
package obnotor.ui;

public class SpellDataNotReadyException extends RuntimeException
{
    public SpellDataNotReadyException(){}
    public SpellDataNotReadyException(String msg){super(msg);}
}
