import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import javax.swing.Timer;

/**
 * The start: an 800 by 480 window that runs Game every Core.frameTime and feeds the mouse to it
 * as touches. Arguments: the level (default 0) and the difficulty 0, 1 or 2 (default 1). The
 * timer and the mouse both run on the event thread, so Game sees one thing at a time.
 */
final class Main
{
    public static void main(final String[] args) throws Exception {
        // An argument that is not a number stops the start with an exception.
        Game.start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 1);
        final BufferedImage screen = new BufferedImage(800, 480, BufferedImage.TYPE_INT_RGB);
        final Canvas canvas = new Canvas() {
            @Override
            public void paint(final Graphics g) {
                g.drawImage(screen, 0, 0, null);
            }
            
            // Canvas.update would clear to the background before painting; going straight to paint
            // keeps the frame from flickering.
            @Override
            public void update(final Graphics g) {
                this.paint(g);
            }
        };
        canvas.setPreferredSize(new Dimension(800, 480));
        final MouseAdapter touches = new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                Game.pointerPressed(e.getX(), e.getY());
            }
            
            @Override
            public void mouseDragged(final MouseEvent e) {
                Game.pointerDragged(e.getX(), e.getY());
            }
            
            @Override
            public void mouseReleased(final MouseEvent e) {
                Game.pointerReleased(e.getX(), e.getY());
            }
        };
        canvas.addMouseListener(touches);
        // One adapter serves both listeners; a move with no button held is not passed on.
        canvas.addMouseMotionListener(touches);
        final Frame frame = new Frame("Tower Defence");
        frame.add(canvas);
        frame.setResizable(false);
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                // Progress is saved before the exit.
                Game.save();
                System.exit(0);
            }
        });
        frame.setVisible(true);
        // The Swing timer fires on the event thread; each tick updates, draws into the image
        // through a fresh Graphics that is then disposed, and only then asks for a repaint.
        new Timer(Core.frameTime, e -> {
            Game.update();
            Core.graphics = screen.getGraphics();
            Game.draw();
            Core.graphics.dispose();
            canvas.repaint();
        }).start();
    }
}
