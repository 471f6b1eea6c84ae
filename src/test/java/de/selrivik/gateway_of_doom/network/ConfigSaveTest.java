/*
 * Drives the config editor against the server's save handling. An accepted save reaches the server
 * config, the client config and config/gateway_of_doom.json, and an immediate second save meets a
 * cooldown. Permission level 0 is refused, a split transfer applies only after a full run of its
 * parts, and an edit begun before another change gets a conflict. @AfterEach restores permission
 * level 4, closes any screen and passes the JSON snapshot taken before the test to Ui.apply.
 */
package de.selrivik.gateway_of_doom.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrivik.gateway_of_doom.TestHost;
import de.selrivik.gateway_of_doom.client.screen.GatewayConfigScreen;
import de.selrivik.gateway_of_doom.client.screen.Ui;
import de.selrivik.gateway_of_doom.config.GatewayConfig;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigSaveTest {
    private String before;

    @BeforeEach
    void remember() {
        TestHost.host();
        before = GatewayConfig.getInstance().exportToJson();
        // Clears any cooldown left by an earlier test, since an immediate second save is refused,
        // as the first test shows.
        GatewayNetworking.clearRateLimit(TestHost.host().player.getUUID());
    }

    @AfterEach
    void restore() {
        // Undoes aPlayerWithoutGamemasterRightsIsRefused, which drops the host player to level 0.
        TestHost.host().player.setPermissionLevel(4);
        Ui.open(null);
        Ui.apply(before);
    }

    private static int openingTicks() {
        return GatewayConfig.getInstance().getOpeningTicks();
    }

    /** Opens the editor as the OpenConfig receiver does, types the opening ticks and presses Save. */
    private static String saveOpeningTicks(int ticks) {
        Ui.open(new GatewayConfigScreen(Ui.editing()));
        // Box 0 holds the opening ticks, as the conflict test's last check confirms.
        Ui.type(Ui.box(0), String.valueOf(ticks));
        return Ui.clickAndTick("doom.menu.save");
    }

    @Test
    void saveFromTheEditorIsAppliedAnsweredAndWritten() throws Exception {
        int ticks = openingTicks() + 17;
        String told = saveOpeningTicks(ticks);
        assertTrue(told.contains("doom.menu.saved"), told);
        assertNull(Ui.screen());
        assertEquals(ticks, openingTicks());
        assertEquals(ticks, GatewayConfig.getClientInstance().getOpeningTicks());
        assertTrue(Files.readString(Path.of("config", "gateway_of_doom.json")).contains("\"openingTicks\": " + ticks));

        // Coming straight after the first save, this one gets the cooldown notice and leaves the
        // value at ticks.
        told = saveOpeningTicks(ticks + 1);
        assertFalse(told.contains("doom.menu.saved"), told);
        assertTrue(Ui.shown().contains("doom.menu.save_cooldown"));
        assertEquals(ticks, openingTicks());
        Ui.click("doom.menu.back");
        assertTrue(Ui.screen() instanceof GatewayConfigScreen);
    }

    @Test
    void aPlayerWithoutGamemasterRightsIsRefused() {
        int ticks = openingTicks();
        TestHost.host().player.setPermissionLevel(0);
        String told = saveOpeningTicks(ticks + 5);
        assertTrue(told.contains("doom.menu.no_permission"), told);
        assertTrue(Ui.shown().contains("doom.menu.save_error"));
        assertEquals(ticks, openingTicks());
    }

    @Test
    void partsAreJoinedAndOnlyACompleteSequenceIsApplied() {
        GatewayConfig edited = Ui.editing();
        int ticks = edited.getOpeningTicks() + 9;
        edited.setOpeningTicks(ticks);
        // At least three parts are needed so that part 1 can be left out between parts 0 and 2.
        List<String> parts = ConfigSaveTransfer.split(edited.exportToJson(), 4000);
        assertTrue(parts.size() > 2);
        String told = Ui.send(parts.get(0)) + Ui.send(parts.get(2));
        assertEquals("", told.strip());
        // ticks - 9 is the value before the edit, so the gapped parts applied nothing.
        assertEquals(ticks - 9, openingTicks());
        // Resent from part 0, every part but the last gets no answer; the last one completes the
        // run and applies the edit.
        for (String part : parts.subList(0, parts.size() - 1)) assertEquals("", Ui.send(part).strip());
        told = Ui.send(parts.getLast());
        assertTrue(told.contains("doom.menu.saved"), told);
        assertEquals(ticks, openingTicks());
    }

    @Test
    void anEditStartedBeforeTheLastChangeGetsConflict() {
        int ticks = openingTicks();
        Ui.open(new GatewayConfigScreen(Ui.editing()));
        GatewayConfigScreen draft = (GatewayConfigScreen) Ui.screen();
        GatewayConfig other = Ui.editing();
        other.setWavePauseTicks(other.getWavePauseTicks() + 3);
        Ui.apply(other.exportToJson());
        // The draft was opened before the wave pause change was applied, so its save is refused
        // and the opening ticks stay unchanged.
        Ui.open(draft);
        Ui.type(Ui.box(0), String.valueOf(ticks + 4));
        String told = Ui.clickAndTick("doom.menu.save");
        assertFalse(told.contains("doom.menu.saved"), told);
        assertEquals(ticks, openingTicks());
        // Confirming reopens the editor on the current values: box 0 shows ticks, not the typed
        // ticks + 4.
        Ui.click("doom.menu.save_conflict.confirm");
        assertTrue(Ui.screen() instanceof GatewayConfigScreen);
        assertEquals(String.valueOf(ticks), Ui.box(0).getValue());
    }
}
