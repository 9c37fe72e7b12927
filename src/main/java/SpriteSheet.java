import javax.microedition.lcdui.Image;

/** An actor's frames: one image with the frames side by side. */
final class SpriteSheet {
   final Image image;
   final int frameWidth;
   final int frameHeight;

   SpriteSheet(Image image, int frames) {
      this.image = image;
      // Integer division: 100 pixels over 3 frames gives 33. Zero frames throws.
      this.frameWidth = image.getWidth() / frames;
      this.frameHeight = image.getHeight();
   }
}
