import javax.microedition.lcdui.Image;

/** One figure on a stage: the player (kind 0) or a foe. posX and posY are its feet on the ground. */
public final class Actor {
   // Per kind: sprite image, starting health, speed, face in image 32, points, then the damage of
   // each level. Only the kinds the stages spawn have a row.
   static final int[][] KINDS = {
      {10, 420, 4, 0, 0, 15, 25},
      null, null, null,
      {11, 60, 2, 1, 100, 5},
      {12, 90, 2, 2, 150, 6},
      {13, 120, 3, 3, 200, 8},
      {14, 400, 3, 4, 1000, 12}};
   // The frames of each sprite: stand, two of walking, attack, down.
   static final int FRAMES = 5;
   public int kind;
   public int posX;
   public int posY;
   public int baseY;
   public int width = 32;
   public int height = 12;
   public int layer;
   public boolean shadowHidden;
   public Actor attachment;
   public boolean activated;
   public boolean noticed;
   public SpriteSheet sprite;
   public int action;
   // Frames since the action started.
   public int timer;
   public int frame;
   public int health;
   public int maxHealth;
   public int level;
   public int speed;
   public int points;
   public int[] damages;
   // Bit 1: faces left.
   int flags;

   Actor(int kind, int x, int y, Image image) {
      // kind must have a row here; kinds 1 to 3 have none.
      int[] figures = KINDS[kind];
      this.kind = kind;
      this.posX = x;
      this.posY = this.baseY = y;
      this.sprite = new SpriteSheet(image, FRAMES);
      this.health = this.maxHealth = figures[1];
      this.speed = figures[2];
      this.frame = figures[3];
      this.points = figures[4];
      // Every value from index 5 on is a damage, picked by level: the player's {15, 25} gives 15
      // at level 0 and 25 at level 1, while a foe has one, so its level must stay 0.
      this.damages = new int[figures.length - 5];
      System.arraycopy(figures, 5, this.damages, 0, this.damages.length);
   }

   public final int getFlags() {
      return this.flags;
   }
}
