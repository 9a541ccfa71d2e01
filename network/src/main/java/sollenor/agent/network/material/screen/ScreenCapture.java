package sollenor.agent.network.material.screen;

import sollenor.agent.agents.agent.AgentImageAttachment;
import sollenor.agent.agents.agent.AgentImages;

import java.awt.AWTError;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Takes a PNG of the primary display with AWT's Robot. Spring Boot runs headless, so headless is
 * turned off for the capture; on Windows the backend must run in an unlocked interactive session.
 */
final class ScreenCapture {

    AgentImageAttachment primaryDisplay() throws Exception {
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            WindowsScreenDesktop.requireUnlockedSession();
        }
        String previousHeadless = System.setProperty("java.awt.headless", "false");
        try {
            Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .getDefaultConfiguration().getBounds();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new Robot().createScreenCapture(bounds), "png", png);
            return AgentImages.parse(png.toByteArray());
        } catch (AWTError error) {
            throw new IllegalStateException("此电脑没有可截取的图形桌面。");
        } finally {
            if (previousHeadless != null) {
                System.setProperty("java.awt.headless", previousHeadless);
            }
        }
    }
}
