/*
 * Simulates a water dispenser that drains and a refill source, drawn as two WaveViews. One
 * java.util.Timer runs either a usage task, which lowers both levels by step each second, or a
 * refill task, which raises them. Both tasks post Runnables to the UI thread, which change the
 * shared level fields and the views. The Start/Stop button toggles usage, and the Refill button
 * replaces the timer with a refill. A seek bar moves an alert arrow and sets alertlevel, and the
 * usage runnable stops once the dispenser level reaches that value.
 */
package water.waterdetector;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.john.waveview.WaveView;

import java.util.Timer;
import java.util.TimerTask;

public class SimulatorActivity extends AppCompatActivity {
	private String TAG = getClass().getSimpleName();
	private WaveView filler_waveProgressbar, dispenser_waveProgressbar;
	private ImageView imgview_tapdrop, imgview_watertap, imgview_alertindicator;
	
	private Button btn_starttimer, btn_refillbottles;
	private Timer timer;
	private Animation animation_tapwater_drop;
	
	private int max_water_level_filler,
			max_water_level_dispenser,
			current_water_level_filler,
			current_water_level_dispenser,
			alertlevel = 0,
			position_water_tap,
			position_bottom_dispenser,
			position_top_dispenser, position_alertarrow;
	
	private Context context;
	private SeekBar seekbar_dispenser_level;
	
	private int step;
	
	private boolean isRunning;
	private TimerTask timerTask_water_usage, timerTask_refiller;
	
	/**
	 * Runs on the UI thread once per usage tick, so the level fields are only changed on that
	 * thread. Once the dispenser is at or below alertlevel, it shows a toast and stops instead of
	 * subtracting. With max 100 and the arrow at 30%, alertlevel is 70, so usage stops when the
	 * level reaches 70 or less.
	 */
	private Runnable runnableUI = new Runnable() {
		@Override
		public void run() {
			if (current_water_level_dispenser <= alertlevel) {
				Toast.makeText(context, getString(R.string.msg_alertEmptyBottle), Toast.LENGTH_SHORT).show();
				Log.d(TAG, "Current Water Level Dispenser : " + current_water_level_dispenser + ", Alert Level :" + alertlevel);
				// isRunning is true here, so the simulated click takes the stop branch: it cancels
				// the timer, clears the animation and resets the button.
				btn_starttimer.performClick();
				return;
			}
			
			dispenser_waveProgressbar.setProgress(current_water_level_dispenser -= step);
			filler_waveProgressbar.setProgress(current_water_level_filler -= step);
		}
	};
	
	private Runnable runnableFiller = new Runnable() {
		@Override
		public void run() {
			// Finishes when the level is within 5 of the maximum and snaps both levels to their
			// maxima, so a large step cannot overshoot. With max 100 and step 3, a level of 96
			// passes the test and is set to 100.
			if (current_water_level_dispenser > max_water_level_dispenser - 5) {
				dispenser_waveProgressbar.setProgress(current_water_level_dispenser = max_water_level_dispenser);
				filler_waveProgressbar.setProgress(current_water_level_filler = max_water_level_filler);
				Toast.makeText(context, getString(R.string.msg_alertBottlesFilled), Toast.LENGTH_SHORT).show();
				// Stop may already have released the timer while this tick was queued
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				return;
			}
			
			dispenser_waveProgressbar.setProgress(current_water_level_dispenser += step);
			filler_waveProgressbar.setProgress(current_water_level_filler += step);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simulator);
		context = this;
		animation_tapwater_drop = AnimationUtils.loadAnimation(context, R.anim.waterdrop);
		imgview_tapdrop = findViewById(R.id.imgview_tapdrop);
		imgview_alertindicator = findViewById(R.id.imgview_alertindicator);
		imgview_watertap = findViewById(R.id.imgview_watertap);
		btn_starttimer = findViewById(R.id.btn_starttimer);
		btn_refillbottles = findViewById(R.id.btn_refillbottles);
		filler_waveProgressbar = findViewById(R.id.filler_waveProgressbar);
		dispenser_waveProgressbar = findViewById(R.id.dispenser_waveProgressbar);
		seekbar_dispenser_level = findViewById(R.id.seekbar);
		
		max_water_level_filler = getResources().getInteger(R.integer.max_water_level_filler);
		current_water_level_filler = max_water_level_filler;
		max_water_level_dispenser = getResources().getInteger(R.integer.max_water_level_dispenser);
		current_water_level_dispenser = max_water_level_dispenser;
		
		btn_starttimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isRunning = !isRunning;
				if (isRunning) {
					defineTimer();
					
					imgview_tapdrop.startAnimation(animation_tapwater_drop);
					btn_starttimer.setText(getString(R.string.lbl_Stop));
					btn_starttimer.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_stop, 0, 0, 0);
				} else {
					// the refill may already have finished and released the timer
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					imgview_tapdrop.clearAnimation();
					btn_starttimer.setText(getString(R.string.lbl_Start));
					btn_starttimer.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_start, 0, 0, 0);
				}
			}
		});
		
		btn_refillbottles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// A cancelled Timer cannot schedule again, so the whole timer is dropped and a new
				// one is built. Dropping it also stops any usage task on it.
				if (timer != null) {
					Log.e(TAG, "Cancelling Timer Task and Associated Timer");
					timer.cancel();
					timer = null;
				}
				// The log shows whether this call stopped runs that were still scheduled.
				if (timerTask_water_usage != null) {
					Log.d(TAG, " Is Water usage Cancelled : " + timerTask_water_usage.cancel());
				}
				timer = new Timer();
				timerTask_refiller = new FillerTimerTask();
				timer.schedule(timerTask_refiller, 1000, 1000);
			}
		});
		// Only created here. The refill click builds and schedules its own task.
		timerTask_refiller = new FillerTimerTask();
	}
	
	/**
	 * Each start needs a new usage task, because a TimerTask can be scheduled just once; it runs
	 * on the refill's timer while a refill holds one.
	 */
	private void defineTimer() {
		if (timer == null) {
			timer = new Timer("WaterTimer");
		}
		timerTask_water_usage = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(runnableUI);
			}
		};
		// step is shared with FillerTimerTask, which rewrites it on every refill tick. This value
		// therefore holds only until a refill tick runs.
		step = getResources().getInteger(R.integer.step_water_usage);
		// The first run comes after one second, then one run per second.
		timer.schedule(timerTask_water_usage, 1000, 1000);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		seekbar_dispenser_level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				convertAndReposition(progress);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.e(TAG, "New Alert Level :" + alertlevel);
			}
		});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Layout is complete once the window has focus, so screen positions and heights are real
		// here. In onCreate they would still read 0.
		if (hasFocus) {
			int[] position_dispenser = new int[2];
			dispenser_waveProgressbar.getLocationOnScreen(position_dispenser);
			int[] position_arrow = new int[2];
			imgview_alertindicator.getLocationOnScreen(position_arrow);
			int[] position_tap = new int[2];
			imgview_watertap.getLocationOnScreen(position_tap);
			
			// Each time focus returns, the stored positions are re-measured and alertlevel is
			// reset to the full dispenser level.
			alertlevel = max_water_level_dispenser;
			position_alertarrow = position_arrow[1];
			position_top_dispenser = position_dispenser[1];
			position_bottom_dispenser = position_top_dispenser + dispenser_waveProgressbar.getHeight();
			position_water_tap = position_tap[1];
			
			Log.d(TAG, String.format("Final Bottom Level : %d", position_water_tap - 10));
			Log.i(TAG, String.format("Alert Arrow : %d", position_alertarrow));
			Log.i(TAG, String.format("Dispenser Top : %d and Bottom : %d", position_top_dispenser, position_bottom_dispenser));
			Log.i(TAG, String.format("Water Tap: %d", position_water_tap));
			Log.i(TAG, String.format("Dispenser [Current : %d, Max : %d]", current_water_level_dispenser, max_water_level_dispenser));
			Log.i(TAG, String.format("Filler [Current : %d, Max : %d]", current_water_level_filler, max_water_level_filler));
			
			// A maximum of 100 makes progress a percentage, which is what convertAndReposition
			// expects.
			seekbar_dispenser_level.setMax(100);
			seekbar_dispenser_level.setProgress(0);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops queued ticks from posting Runnables to a destroyed activity.
		if (timer != null) {
			timer.cancel();
		}
	}
	
	private void convertAndReposition(int progress) {
		
		// The arrow travels from the dispenser top down to 10 px above the tap. Multiplying before
		// dividing keeps integer precision. For example, with the top at 200 and the tap at 710
		// the range is 500, so progress 40 moves the arrow down 200.
		int value = ((position_water_tap - 10) - position_top_dispenser) * progress / 100;
		imgview_alertindicator.setTranslationY(value);
		//get actual boundary: the level falls from the maximum by the same share as the arrow moves down
		alertlevel = max_water_level_dispenser - max_water_level_dispenser * progress / 100;
	}
	
	private class FillerTimerTask extends TimerTask {
		
		@Override
		public void run() {
			// The refill step is read again on every tick, which overwrites the shared step that
			// runnableFiller and runnableUI use.
			step = getResources().getInteger(R.integer.step_bottle_refill);
			runOnUiThread(runnableFiller);
		}
	}
}
