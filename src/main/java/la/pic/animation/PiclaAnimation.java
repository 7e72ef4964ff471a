/*
 * Static helpers that start view animations, either loaded from animation resources or built in
 * code, and change a view's visibility or height when they end. RemovePicla and DismissPicla chain
 * three steps: an exit animation plays, the view is hidden and its height collapsed to zero, and
 * only then is the item removed through the adapter by its poll id. Collapse and Expand animate
 * the layout height and put the original layout height back at the end. No state is shared between
 * calls; each call builds its own Animation and listener.
 */
package la.pic.animation;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;

import java.util.Random;

import la.pic.R;
import la.pic.adapters.PiclaAdapter;
import la.pic.data.AppData;

public class PiclaAnimation {

	/**
	 * The view is set to GONE only in the end callback, so it stays visible while the animation
	 * plays; if the resource fails to load, the view keeps its current visibility.
	 */
	public static void Disappear(final View view)
	{
		Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.disappear);
		if(animation != null)
		{
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}
			});
			
			view.startAnimation(animation);
		}
	}
	
	/**
	 * Returns early without a context; otherwise it starts the animation and makes the view
	 * visible in the same call.
	 */
	public static void Appear(final View view)
	{
		if(view.getContext() == null)
			return;
		Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.appear);
		if (animation != null) {
			view.startAnimation(animation);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Spins without changing visibility, so the view must already be shown for the spin to be
	 * seen.
	 */
	public static void Spin(final View view)
	{
		if(view.getContext() == null)
			return;
		Animation spinAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.spin);
		if(spinAnimation != null)
		{
			view.startAnimation(spinAnimation);
		}
	}

	/**
	 * Loading1, Loading2 and Loading3 share the pattern of Appear and differ only in the animation
	 * resource they load.
	 */
	public static void Loading1(final View view)
	{
		if(view.getContext() == null)
			return;
		Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.loading1);
		if(animation != null)
		{
			view.startAnimation(animation);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	public static void Loading2(final View view)
	{
		if(view.getContext() == null)
			return;
		Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.loading2);
		if(animation != null)
		{
			view.startAnimation(animation);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	public static void Loading3(final View view)
	{
		if(view.getContext() == null)
			return;
		Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.loading3);
		if(animation != null)
		{
			view.startAnimation(animation);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	public static void NewPicla(final Context context, final View view)
	{
		// Below Honeycomb no animation is played at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Animation pushUpAnimation = AnimationUtils.loadAnimation(context, R.anim.new_picla);
			if (pushUpAnimation != null) {
				view.startAnimation(pushUpAnimation);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void FadeImage(final Context context, final ImageView imageView)
	{
		Animation fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.picla_fade);
		if (fadeAnimation != null) {
			fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The end alpha is set on the view itself so the image stays half opaque after
					// the animation: 0.5f on the float scale, or 127 of 255 on older versions.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						imageView.setAlpha(.5f);
					} else
						imageView.setAlpha(127);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			imageView.startAnimation(fadeAnimation);
		}
	}
	
	public static void RemovePicla(final Context context, final View view, final PiclaAdapter adapter, final String pollId)
	{
		Random r = new Random();
		// nextInt(5) yields 0 to 4, and each value matches exactly one branch below, so all five
		// exit animations are equally likely; for example 3 loads remove_left_up.
		int animationNumber = r.nextInt(5);
		Animation animation = null;
		if (animationNumber == 0) {
			animation = AnimationUtils.loadAnimation(context, R.anim.remove_left);
		}
		if (animationNumber == 1) {
			animation = AnimationUtils.loadAnimation(context, R.anim.remove_right);
		}
		if (animationNumber == 2) {
			animation = AnimationUtils.loadAnimation(context, R.anim.remove_back);
		}
		if (animationNumber == 3) {
			animation = AnimationUtils.loadAnimation(context, R.anim.remove_left_up);
		}
		if (animationNumber == 4) {
			animation = AnimationUtils.loadAnimation(context, R.anim.remove_right_up);
		}
		
		if (animation != null) {
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Hidden before collapsing so the exit animation's content is not seen while
					// the row's height shrinks.
					view.setVisibility(View.INVISIBLE);
					collapsePicla(view, new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The item leaves the adapter only after the collapse ends, so the
							// space closes on screen before the data changes.
							adapter.removePicla(pollId);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			view.startAnimation(animation);
		}
	}
	
	/**
	 * Same chain as RemovePicla, but always with the dismiss animation.
	 */
	public static void DismissPicla(final Context context, final View view, final PiclaAdapter adapter, final String pollId)
	{
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.dismiss);
		if(animation != null)
		{
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.INVISIBLE);
					collapsePicla(view, new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {}

						@Override
						public void onAnimationEnd(Animation animation) {
							adapter.removePicla(pollId);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			view.startAnimation(animation);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void collapsePicla(final View view, Animation.AnimationListener listener) {
		// Starts from the measured height, so the view must already have been laid out; a height
		// of 0 gives no visible shrink.
		final int initialHeight = view.getMeasuredHeight();
		view.setVisibility(View.INVISIBLE);
		// The cast requires the view to be a ViewGroup; its children are hidden too.
		ViewGroup viewGroup = (ViewGroup) view;
		if (viewGroup != null) {
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View v = viewGroup.getChildAt(i);
				v.setVisibility(View.INVISIBLE);
			}
		}
		final Animation anim = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Height falls linearly with interpolated time: at 200 px and t = 0.25 it is 200 -
				// 50 = 150. The frame at t = 1 is skipped, and the layout height is not restored
				// here, because the row is removed afterwards.
				if (interpolatedTime != 1) {
					view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				// Declares that the animation changes the view's bounds, since it resizes the
				// layout on each frame.
				return true;
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Only set on Honeycomb and later; older versions keep the animation's default
			// interpolator.
			anim.setInterpolator(view.getContext(), android.R.interpolator.accelerate_decelerate);
		}
		if (listener != null) {
			anim.setAnimationListener(listener);
		}

		// The duration comes from an integer resource that Collapse and Expand also use.
		anim.setDuration(view.getContext().getResources().getInteger(R.integer.collapse_animation_speed));
		view.startAnimation(anim);
	}
	

	
	// shrink the view's height to zero, then restore its layout height and hide it
	public static void Collapse(final View view) {

		// Keeps both the measured height, where the shrink starts, and the layout height, such as
		// a wrap or match constant, which is restored at the end.
		final int initialHeight = view.getMeasuredHeight();

		ViewGroup.LayoutParams params = view.getLayoutParams();
		final int defaultHeight = params.height;

		final Animation anim = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime != 1) {
					view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			anim.setInterpolator(view.getContext(), android.R.interpolator.decelerate_cubic);
		}
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				// The original layout height is put back and the view set to GONE in the same
				// step, so the restored height never shows.
				params.height = defaultHeight;
				view.setLayoutParams(params);
				view.setVisibility(View.GONE);
			}
		});

		anim.setDuration(view.getContext().getResources().getInteger(R.integer.collapse_animation_speed));
		view.startAnimation(anim);
	}
	
	/**
	 * heightDPI is in dp and is converted to pixels for the target height.
	 */
	public static void Expand(final View view, int heightDPI) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		final int defaultHeight = params.height;
		final int targetHeight = AppData.convertDPItoPX(view.getContext(), heightDPI);
		final Animation anim = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime != 1) {
					// Shown from the start at 1 pixel (below), so the view is not seen at full
					// size before it starts to grow.
					view.setVisibility(View.VISIBLE);
					// Grows linearly from 0: with a 300 px target, t = 0.5 gives 150 px.
					view.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			anim.setInterpolator(view.getContext(), android.R.interpolator.decelerate_cubic);
		}
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				// After growing, the original layout height replaces the target, so the view ends
				// at its own layout size rather than the fixed target.
				params.height = defaultHeight;
				view.setLayoutParams(params);
			}
		});

		anim.setDuration(view.getContext().getResources().getInteger(R.integer.collapse_animation_speed));
		// A gone view is not drawn, so its animation would never run: it is shown at its smallest
		// first.
		view.getLayoutParams().height = 1;
		// Made visible at a height of 1 px just before starting, since the animation needs the
		// view on screen to run.
		view.setVisibility(View.VISIBLE);
		view.startAnimation(anim);
	}
	
	/**
	 * Sets the same half alpha that FadeImage leaves behind, with no animation.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void ApplyFade(final ImageView imageView) {
		// change the translucence
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			imageView.setAlpha(.5f);
		} else
			imageView.setAlpha(127);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void RemoveFade(final ImageView imageView) {
		// Full opacity, 1f or 255, undoing ApplyFade.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			imageView.setAlpha(1f);
		} else
			imageView.setAlpha(255);
	}
}
