/*
 * Borderless 300 by 80 window showing one centred message; passing null to setLocationRelativeTo
 * centres it on the screen, and the caller must make it visible.
 */
package utilities;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class LoadingFrame extends JFrame {

    public LoadingFrame(String message) {
        add(new JLabel(message, SwingConstants.CENTER));
        setUndecorated(true);
        setSize(300, 80);
        setLocationRelativeTo(null);
    }
}
