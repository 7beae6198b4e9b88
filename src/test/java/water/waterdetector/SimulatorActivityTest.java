/*
 * Tests SimulatorActivity under Robolectric by launching it once per test and checking the levels
 * of the two WaveViews, the button labels, the seek bar, the alert arrow and the toasts. The
 * @Before method rebuilds the activity and looks up every view into fields, so no state carries
 * from one test to the next. Time passes for real: press() clicks and waits, then each tick()
 * sleeps a second and drains the main looper. Only after the drain do the timers' posted updates
 * reach the views the assertions read.
 */
package water.waterdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.john.waveview.WaveView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Drives SimulatorActivity as launched, with its real one-second timers. */
@RunWith(RobolectricTestRunner.class)
public class SimulatorActivityTest {
	private ActivityController<SimulatorActivity> controller;
	private SimulatorActivity activity;
	private WaveView filler, dispenser;
	private Button start, refill;
	private SeekBar seekbar;
	
	@Before
	public void launch() {
		// The activity is given window focus at launch because regaining focus resets the seek bar
		// and arrow, as the focus test below checks.
		controller = Robolectric.buildActivity(SimulatorActivity.class).setup().windowFocusChanged(true);
		activity = controller.get();
		filler = activity.findViewById(R.id.filler_waveProgressbar);
		dispenser = activity.findViewById(R.id.dispenser_waveProgressbar);
		start = activity.findViewById(R.id.btn_starttimer);
		refill = activity.findViewById(R.id.btn_refillbottles);
		seekbar = activity.findViewById(R.id.seekbar);
	}
	
	/** Clicks, then waits half a second, so that each tick() ends half a second after a tick. */
	private void press(Button button) throws InterruptedException {
		button.performClick();
		Thread.sleep(500);
	}
	
	private void tick() throws InterruptedException {
		Thread.sleep(1000);
		// Running everything queued on the paused main looper applies the view changes that the
		// one-second timers posted during the sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private void assertLevels(int level) {
		assertEquals(level, dispenser.getProgress());
		assertEquals(level, filler.getProgress());
	}
	
	private int top(int id) {
		int[] position = new int[2];
		activity.findViewById(id).getLocationOnScreen(position);
		// Index 1 holds the y coordinate, so this gives the view's top edge on screen.
		return position[1];
	}
	
	@Test
	public void opensWithBothBottlesFull() {
		assertLevels(100);
		assertEquals("Start", start.getText().toString());
		assertEquals("Refill", refill.getText().toString());
		assertEquals(0, seekbar.getProgress());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgview_tapdrop).getVisibility());
	}
	
	@Test
	public void startLowersBothLevelsEachSecondUntilStop() throws InterruptedException {
		seekbar.setProgress(50);
		press(start);
		assertEquals("Stop", start.getText().toString());
		View drop = activity.findViewById(R.id.imgview_tapdrop);
		assertNotNull(drop.getAnimation());
		tick();
		// With the seek bar at 50, each tick lowers both bottles by 5: 100, then 95, then 90.
		assertLevels(95);
		tick();
		assertLevels(90);
		
		press(start);
		assertEquals("Start", start.getText().toString());
		assertNull(drop.getAnimation());
		// A tick after stopping leaves the level at 90, so stopping cancels the timer and does not
		// just pause the drawing.
		tick();
		assertLevels(90);
	}
	
	@Test
	public void seekBarMovesAlertArrowTowardTheTapAndFocusResetsIt() {
		View arrow = activity.findViewById(R.id.imgview_alertindicator);
		assertEquals(top(R.id.dispenser_waveProgressbar), top(R.id.imgview_alertindicator));
		seekbar.setProgress(100);
		// At full travel the arrow's top sits 10 px above the tap's top.
		assertEquals(top(R.id.imgview_watertap) - 10, top(R.id.imgview_alertindicator));
		
		controller.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(0, seekbar.getProgress());
		assertEquals(0f, arrow.getTranslationY(), 0f);
	}
	
	@Test
	@Config(qualifiers = "xhdpi") // the arrow moves 2 px for each step of the seek bar
	public void useStopsWithAToastOnceTheDispenserReachesTheAlertLevel() throws InterruptedException {
		seekbar.setProgress(8); // the alert level lies between 95 and 90
		press(start);
		// Two ticks bring the level to 95 and then 90 with no toast; the third tick shows the
		// alert instead of lowering to 85.
		tick();
		tick();
		assertNull(ShadowToast.getTextOfLatestToast());
		tick();
		assertEquals(activity.getString(R.string.msg_alertEmptyBottle), ShadowToast.getTextOfLatestToast());
		assertEquals("Start", start.getText().toString());
		tick();
		assertLevels(90);
	}
	
	@Test
	public void startWithTheSeekBarAtZeroAlertsAtTheFirstTick() throws InterruptedException {
		press(start);
		tick();
		// At seek bar 0 the first tick alerts without lowering anything, so both levels stay at
		// 100.
		assertEquals(activity.getString(R.string.msg_alertEmptyBottle), ShadowToast.getTextOfLatestToast());
		assertEquals("Start", start.getText().toString());
		assertLevels(100);
	}
	
	@Test
	public void refillCancelsUseAndRaisesBothLevelsUntilFull() throws InterruptedException {
		seekbar.setProgress(50);
		press(start);
		tick();
		assertLevels(95);
		press(refill);
		tick();
		// Refill raises by 3 a tick, so 95 becomes 98, and then the next step stops at 100 rather
		// than 101.
		assertLevels(98);
		tick();
		assertLevels(100);
		assertEquals(activity.getString(R.string.msg_alertBottlesFilled), ShadowToast.getTextOfLatestToast());
		tick();
		// One toast after a further tick shows that the filled message appears once and that the
		// refill stops at full.
		assertEquals(1, ShadowToast.shownToastCount());
	}
	
	@Test
	public void startPressedWhileARefillRunsStartsUse() throws InterruptedException {
		seekbar.setProgress(50);
		press(refill);
		start.performClick();
		assertEquals("Stop", start.getText().toString());
		start.performClick(); // stops before the first tick
	}
}
