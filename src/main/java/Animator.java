/**
 * Plays one animation of a sheet: frames advance by the sheet's frame time, and an animation
 * played a given number of times stays on its last frame once finished. -1 loops for ever.
 */
final class Animator
{
    SpriteSheet sheet;
    int transform;
    int x;
    int y;
    private int animation = -1;
    private int frame;
    private int elapsed;
    private int loops;
    private boolean finished;
    
    void update(final int ms) {
        if (this.sheet == null || this.animation < 0 || this.finished) {
            return;
        }
        this.elapsed += ms;
        // A long step may pass several frames; whatever is left under one frame time carries into
        // the next update.
        while (this.elapsed >= this.sheet.frameTime && !this.finished) {
            this.elapsed -= this.sheet.frameTime;
            if (++this.frame >= this.getFrameCount()) {
                // Only a positive count runs out. With 2, the first wrap leaves 1 and restarts at
                // frame 0, and the second reaches 0 and holds the last frame. With 0 or -1 the
                // animation wraps for ever.
                if (this.loops > 0 && --this.loops == 0) {
                    this.frame = this.getFrameCount() - 1;
                    this.finished = true;
                }
                else {
                    this.frame = 0;
                }
            }
        }
    }
    
    /**
     * Starts the animation unless it is already running, so a caller may ask for it on every
     * update; a finished one starts again.
     */
    void play(final int anim, final int loops) {
        this.setAnimation(anim, loops, anim != this.animation || this.finished);
    }
    
    void setAnimation(final int anim, final int loops, final boolean restart) {
        // Without a restart the same animation keeps its frame and time, and the new loop count is
        // ignored.
        if (!restart && anim == this.animation) {
            return;
        }
        this.animation = anim;
        this.loops = loops;
        this.frame = 0;
        this.elapsed = 0;
        this.finished = false;
    }
    
    void setFrame(final int frame) {
        this.frame = frame;
    }
    
    int getFrame() {
        return this.frame;
    }
    
    int getFrameCount() {
        return this.sheet.getFrameCount(this.animation);
    }
    
    int getAnimation() {
        return this.animation;
    }
    
    /**
     * The id of the frame now shown, counted over the whole sheet.
     */
    int getSpriteFrame() {
        // The frame is clamped because setFrame takes any value: with a start of 10, four frames
        // and frame 6, this gives 13.
        return this.sheet.animationStart[this.animation] + Math.min(this.frame, this.getFrameCount() - 1);
    }
    
    /**
     * Nothing playing counts as finished.
     */
    boolean isFinished() {
        return this.animation < 0 || this.finished;
    }
    
    void setSheet(final SpriteSheet sheet) {
        this.sheet = sheet;
    }
    
    SpriteSheet getSheet() {
        return this.sheet;
    }
    
    void setTransform(final int transform) {
        this.transform = transform;
    }
    
    void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
    
    void draw() {
        if (this.sheet != null && this.animation >= 0) {
            this.sheet.drawFrame(Core.graphics, this.animation, Math.min(this.frame, this.getFrameCount() - 1), this.x, this.y, this.transform, 0, 0);
        }
    }
}
