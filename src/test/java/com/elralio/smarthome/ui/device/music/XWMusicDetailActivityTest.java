/*
 * Checks the music player's detail screen against one player's cloud state: it first shows the
 * reported song, volume and play state, then its play button and volume bar send property changes
 * that the cloud records and reports back, and later reports change the song text. Every check
 * that rests on a cloud round trip is polled with waitFor or waitText.
 */
package com.elralio.smarthome.ui.device.music;

import android.widget.SeekBar;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.cloud.StandInCloud;
import com.elralio.smarthome.testing.CloudRule;
import com.elralio.smarthome.ui.device.remotecontrol.RemoteScreens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elralio.smarthome.ui.device.remotecontrol.RemoteScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XWMusicDetailActivityTest {
    @Rule
    public CloudRule cloudRule = new CloudRule();

    @Test
    public void player_showsWhatItPlays_playsAndSetsVolume_fromItsReports() {
        RemoteScreens.login(cloudRule);
        final StandInCloud cloud = cloudRule.cloud();
        final XWMusicDetailActivity screen = open(XWMusicDetailActivity.class, "BMXW0001");
        waitText(screen, R.id.tv_song_name, "月亮代表我的心");
        assertEquals("30", text(screen, R.id.tv_volume));
        assertEquals(R.mipmap.icon_music_play, image(screen, R.id.btn_play));

        // Tapping play sends PlayState 1, and the icon turns to pause once that state is reported
        // back.
        click(screen.findViewById(R.id.btn_play));
        CloudRule.waitFor("pause icon", () -> image(screen, R.id.btn_play) == R.mipmap.icon_music_pause);
        assertEquals(1, reported(cloud, "BMXW0001", "PlayState"));

        // the finger lifts at 70
        SeekBar volume = screen.findViewById(R.id.sb_volume);
        // The test calls onStopTrackingTouch itself, as lifting a finger would, and relies on that
        // callback to send the new volume of 70.
        volume.setProgress(70);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        CloudRule.waitFor("volume 70 at the player", () -> Integer.valueOf(70).equals(reported(cloud, "BMXW0001", "Volume")));
        waitText(screen, R.id.tv_volume, "70");

        // the player moves on to another song, then to none
        report(cloud, "BMXW0001", JSONObject.parseObject("{\"SongName\":\"茉莉花\"}"));
        waitText(screen, R.id.tv_song_name, "茉莉花");
        // An empty SongName shows the placeholder text; the report carries only SongName, so the
        // volume bar keeps 70.
        report(cloud, "BMXW0001", JSONObject.parseObject("{\"SongName\":\"\"}"));
        waitText(screen, R.id.tv_song_name, "暂无播放");
        assertEquals(70, volume.getProgress());
        assertMoreOpens(screen, "BMXW0001");
    }
}
