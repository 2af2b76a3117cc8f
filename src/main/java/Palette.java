/**
 * The two colours that GameScreen.drawText writes with: the shadow behind each line and the ink of
 * the line itself.
 */
public final class Palette {

    public int shadow;
    public int ink;

    public final void setColors(int shadow, int ink) {
        this.shadow = shadow;
        this.ink = ink;
    }
}
