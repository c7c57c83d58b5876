/*
 * Plain holder for two byte arrays and an ItemQueue reference.
 */
package unnamed;

public final class ByteBundle {
   public byte[] primaryBytes;
   public byte[] secondaryBytes;
   public ItemQueue owner;
}
