package unnamed;


public final class Menu {
   public static void init() { }
   public static boolean isActive() { return false; }
   public static boolean keyPressed(int action) { return false; }
   public static void open(int m) { }
}
