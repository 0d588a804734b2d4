/*
 * Feeds DataDealer commands and FPS samples and reads back what it records: events collected by
 * TDataMaster, filtered by BeaconEvent name, and the static GameState fields. The first test
 * follows a scene change, the command_id counter, and the batching of FPS samples into one
 * GAME_FPS event for every twelve calls. The second test checks that an unknown command leaves
 * GameState as it was. Both the event list and GameState are shared across the process, so the
 * tests read deltas and last entries.
 */
package com.belmeno.mgpa.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belmeno.mgpa.gamedata.keys.CommandType;
import com.belmeno.mgpa.gamedata.state.GameState;
import com.belmeno.mgpa.report.entity.BeaconEvent;
import com.tencent.tdm.TDataMaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DataDealerTest {

    /**
     * Returns every recorded event whose name equals the BeaconEvent value, oldest first,
     * including events left by other tests.
     */
    private static List<TDataMaster.Event> events(BeaconEvent event) {
        return TDataMaster.getInstance().events().stream()
                .filter(e -> e.name.equals(event.getValue())).collect(Collectors.toList());
    }

    @Test
    public void scenesCommandsAndFpsBatchesOfTwelveAreRecorded() {
        // Reporter is initialised before the dealer reports anything.
        Reporter.init("", null, false, "");
        DataDealer dealer = new DataDealer();
        dealer.dealCommand(CommandType.SCENE.getValue(), "100");
        dealer.dealCommand(CommandType.SCENE.getValue(), "101");
        List<TDataMaster.Event> scenes = events(BeaconEvent.SCENE_CHANGE);
        // The last scene event is taken because the shared list may already hold earlier ones.
        TDataMaster.Event change = scenes.get(scenes.size() - 1);
        assertEquals("101", change.data.get("scene"));
        // The change records the previous scene, 100, under KEY_LAST_SCENE next to the new one.
        assertEquals("100", change.data.get(DataRecorder.KEY_LAST_SCENE));
        assertEquals("101", GameState.currentScene);

        dealer.dealCommand(CommandType.CPU_LEVEL.getValue(), "3");
        // The CPU level command sets command_id; the GPU command after it must raise the value by
        // exactly one.
        String commandId = GameState.fieldValues.get("command_id");
        assertNotNull(commandId);
        dealer.dealCommand(CommandType.GPU_LEVEL.getValue(), "2");
        assertEquals(Long.parseLong(commandId) + 1, Long.parseLong(GameState.fieldValues.get("command_id")));

        // The count is read first because earlier runs may have left GAME_FPS events behind.
        int batches = events(BeaconEvent.GAME_FPS).size();
        // Eleven calls fill the batch to 11 samples without sending it.
        for (int i = 0; i < 11; i++) {
            dealer.dealData(CommandType.FPS.getValue(), new float[] {60f, 59f});
        }
        assertEquals(batches, events(BeaconEvent.GAME_FPS).size());
        // The twelfth sample completes the batch, which goes out as one event.
        dealer.dealData(CommandType.FPS.getValue(), new float[] {30f, 29f});
        List<TDataMaster.Event> fps = events(BeaconEvent.GAME_FPS);
        assertEquals(batches + 1, fps.size());
        HashMap<String, String> batch = new HashMap<>(fps.get(fps.size() - 1).data);
        // Samples are joined by "|", and each sample joins its floats with "_", so {60f, 59f}
        // becomes "60.0_59.0".
        String[] samples = batch.get("fps").split("\\|");
        assertEquals(12, samples.length);
        assertEquals("60.0_59.0", samples[0]);
        assertEquals("30.0_29.0", samples[11]);
        // The first sample's average is (60 + 59) / 2 = 59.5, written with two decimals.
        assertEquals("59.50", batch.get("fps_avg").split("\\|")[0]);
        // The limit of -1 keeps trailing empty fields, so the count is 12 even if some CPU levels
        // are empty.
        assertEquals(12, batch.get("cpu_level").split("\\|", -1).length);
        // Each sample carries the scene current when it was taken, here 101.
        assertEquals("101", batch.get("scene").split("\\|")[11]);
    }

    @Test
    public void unknownCommandChangesNoState() {
        DataDealer dealer = new DataDealer();
        HashMap<String, String> before = new HashMap<>(GameState.fieldValues);
        // Command 999 must be ignored: the field map has to compare equal before and after.
        dealer.dealCommand(999, "x");
        assertEquals(before, new HashMap<>(GameState.fieldValues));
    }
}
