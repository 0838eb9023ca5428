package unnamed;

import static org.junit.Assert.assertEquals;

import com.ea.simsdj.main;
import java.io.File;
import java.io.FileWriter;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class LanguageTest {

    @Test
    public void theLanguageIsChosenOnTheFirstStartAndAgainOnceWhenTheAppPropertyAsks() throws Exception {
        // MicroEmulator passes the app property Language, set to the tag that findLanguage checks,
        // from a JAD file
        File jad = File.createTempFile("game", ".jad");
        FileWriter w = new FileWriter(jad);
        w.write("Language: " + new String(ResourceManager.MENU_TAG, "ISO-8859-1") + "\n");
        w.close();
        // A second Headless start replaces Game.midlet for the tests that follow.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "com.ea.simsdj.main"});
        Game.midlet = (main) MIDletBridge.getCurrentMIDlet();
        Game g = new Game().run(200);
        assertEquals(1, g.screen());
        // the first start has no Back
        g.press(Game.RIGHT_SOFT).press(Game.DOWN, 4).press(Game.FIRE).run(200);
        assertEquals(3, g.screen());
        assertEquals(4, g.gc.registers[1]);
        assertEquals(4, g.gc.context.language);
        // the property asks once: the next start keeps the language
        g = g.restart().run(200);
        assertEquals(3, g.screen());
        assertEquals(4, g.gc.context.language);
        // a language saved before the property was set is asked again
        g.gc.registers[2] = 0;
        g = g.restart().run(200);
        assertEquals(1, g.screen());
    }
}
