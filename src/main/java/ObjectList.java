import java.util.Vector;

/** A list of objects: the lines of a wrapped text, the actors of a stage, a save's fields. */
public final class ObjectList {
   private final Vector items = new Vector();

   public final void add(Object item) {
      this.items.addElement(item);
   }

   public final Object get(int index) {
      return this.items.elementAt(index);
   }

   public final void remove(int index) {
      this.items.removeElementAt(index);
   }

   public final int count() {
      return this.items.size();
   }

   /**
    * target must hold at least count() items, or copyInto throws.
    */
   public final void copyTo(Object[] target) {
      this.items.copyInto(target);
   }

   public final String getString(int index) {
      return (String)this.get(index);
   }

   /**
    * The item must be an Integer, or this throws ClassCastException. A bad index throws as Vector
    * does.
    */
   public final int getInt(int index) {
      return ((Integer)this.get(index)).intValue();
   }
}
