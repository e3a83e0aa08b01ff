/*
 * Stand-in for Google Play services maps (not the real library), kept to what this app calls.
 * There are no tiles: the camera (target and zoom), map type and markers are plain state, and
 * the view is a coloured surface with a grid that follows the camera, the markers drawn at their
 * places (icon, or a dot) and the shown marker's info window above it. Dragging the surface pans
 * the camera. Camera changes are reported to the OnCameraChangeListener on the main thread after
 * the change: after moveCamera, at the end of animateCamera, and when a drag ends.
 * Positions use the Web Mercator projection, with a 256 dp world at zoom 0.
 */
package com.google.android.gms.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;
	private static final double MAX_LATITUDE = 85.05112878;
	private static final long ANIMATION_MS = 400;

	private LatLng target = new LatLng(0, 0);
	private float zoom = MIN_ZOOM;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean indoorEnabled = true;
	private boolean myLocationEnabled = false;

	private final List<Marker> markers = new ArrayList<Marker>();
	private Marker infoWindowMarker;
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener cameraChangeListener;

	private Surface surface;
	private ValueAnimator animator;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean cameraChangePending = false;
	private final Runnable cameraChangeDispatch = new Runnable() {
		@Override
		public void run() {
			cameraChangePending = false;
			if (cameraChangeListener != null) {
				cameraChangeListener.onCameraChange(new CameraPosition(target));
			}
		}
	};

	GoogleMap() {
	}

	public final Marker addMarker(MarkerOptions options) {
		InfoWindowTrigger trigger = new InfoWindowTrigger();
		Marker marker = new Marker(options, trigger);
		trigger.marker = marker;
		markers.add(marker);
		if (surface != null) {
			surface.invalidate();
		}
		return marker;
	}

	public final void moveCamera(CameraUpdate update) {
		cancelAnimation();
		setCamera(update.target, Float.isNaN(update.zoom) ? zoom : update.zoom);
		notifyCameraChange();
	}

	/**
	 * Glides to the new camera when the view is on screen; otherwise the same as moveCamera.
	 * The listener hears of the final position only.
	 */
	public final void animateCamera(CameraUpdate update) {
		cancelAnimation();
		final LatLng to = update.target;
		final float endZoom = clampZoom(Float.isNaN(update.zoom) ? zoom : update.zoom);
		if (surface == null || surface.getWidth() == 0 || to == null) {
			moveCamera(update);
			return;
		}
		final double startX = worldX(target.longitude);
		final double startY = worldY(target.latitude);
		final float startZoom = zoom;
		double endX = worldX(to.longitude);
		// Take the short way round the antimeridian.
		if (endX - startX > 0.5) {
			endX -= 1.0;
		} else if (startX - endX > 0.5) {
			endX += 1.0;
		}
		final double deltaX = endX - startX;
		final double deltaY = worldY(to.latitude) - startY;

		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(ANIMATION_MS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = animation.getAnimatedFraction();
				setCamera(new LatLng(latitudeOf(startY + deltaY * f), longitudeOf(startX + deltaX * f)),
						startZoom + (endZoom - startZoom) * f);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (animator == animation) {
					animator = null;
				}
				if (!cancelled) {
					setCamera(to, endZoom);
				}
				notifyCameraChange();
			}
		});
		animator.start();
	}

	/** Kept as state; the stand-in draws only the background colour per type. */
	public final void setMapType(int type) {
		mapType = type;
		if (surface != null) {
			surface.invalidate();
		}
	}

	/** Kept as state (there are no indoor maps to show); returns whether indoor is now on. */
	public final boolean setIndoorEnabled(boolean enabled) {
		indoorEnabled = enabled;
		return indoorEnabled;
	}

	/** Kept as state; the stand-in has no location source, so no location dot is drawn. */
	public final void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
		syncInfoWindow();
	}

	public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	// ---- stand-in plumbing for SupportMapFragment ----

	View attachView(Context context) {
		if (surface != null) {
			surface.setInfoWindow(null);
		}
		surface = new Surface(context);
		syncInfoWindow();
		return surface;
	}

	void detachView() {
		cancelAnimation();
		if (surface != null) {
			surface.setInfoWindow(null);
		}
		surface = null;
		handler.removeCallbacks(cameraChangeDispatch);
		cameraChangePending = false;
	}

	// ---- internals ----

	private final class InfoWindowTrigger implements Runnable {
		Marker marker;

		@Override
		public void run() {
			infoWindowMarker = marker;
			syncInfoWindow();
		}
	}

	private void setCamera(LatLng newTarget, float newZoom) {
		if (newTarget != null) {
			double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, newTarget.latitude));
			target = lat == newTarget.latitude ? newTarget : new LatLng(lat, newTarget.longitude);
		}
		zoom = clampZoom(newZoom);
		if (surface != null) {
			surface.requestLayout();
			surface.invalidate();
		}
	}

	private void cancelAnimation() {
		if (animator != null) {
			ValueAnimator running = animator;
			animator = null;
			running.cancel();
		}
	}

	/** Reports the camera once, after the current event, however many changes came before. */
	private void notifyCameraChange() {
		if (!cameraChangePending) {
			cameraChangePending = true;
			handler.post(cameraChangeDispatch);
		}
	}

	/**
	 * Builds the info window of the shown marker: the adapter's window, else its contents in a
	 * white frame, else (no adapter views) the title and snippet, and nothing without a title.
	 */
	private void syncInfoWindow() {
		if (surface == null) {
			return;
		}
		View window = null;
		Marker marker = infoWindowMarker;
		if (marker != null) {
			if (infoWindowAdapter != null) {
				window = infoWindowAdapter.getInfoWindow(marker);
				if (window == null) {
					View contents = infoWindowAdapter.getInfoContents(marker);
					if (contents != null) {
						detachFromParent(contents);
						FrameLayout frame = new FrameLayout(surface.getContext());
						frame.setBackgroundColor(Color.WHITE);
						int pad = surface.dp(8);
						frame.setPadding(pad, pad, pad, pad);
						frame.addView(contents);
						window = frame;
					}
				}
			}
			if (window == null && marker.getTitle() != null) {
				TextView text = new TextView(surface.getContext());
				String snippet = marker.getSnippet();
				text.setText(snippet != null && snippet.length() > 0
						? marker.getTitle() + "\n" + snippet : marker.getTitle());
				text.setTextColor(Color.BLACK);
				text.setBackgroundColor(Color.WHITE);
				int pad = surface.dp(8);
				text.setPadding(pad, pad, pad, pad);
				window = text;
			}
		}
		surface.setInfoWindow(window);
	}

	private static void detachFromParent(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	private static float clampZoom(float z) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
	}

	/** Longitude to world x in [0, 1). */
	private static double worldX(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	/** Latitude to world y in [0, 1], north at 0. */
	private static double worldY(double latitude) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
		double sin = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static double longitudeOf(double x) {
		return x * 360.0 - 180.0;
	}

	private static double latitudeOf(double y) {
		double yc = Math.max(0.0, Math.min(1.0, y));
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * yc))));
	}

	/**
	 * The map's view. Children are only the info window, placed above its marker in onLayout.
	 */
	private final class Surface extends FrameLayout {

		private final float density;
		private final int touchSlop;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private View infoWindow;

		private float downX, downY, lastX, lastY;
		private boolean dragging;

		Surface(Context context) {
			super(context);
			density = context.getResources().getDisplayMetrics().density;
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
			setWillNotDraw(false);
		}

		int dp(float value) {
			return (int) (value * density + 0.5f);
		}

		/** World size in pixels at the current zoom. */
		private double scale() {
			return 256.0 * density * Math.pow(2.0, zoom);
		}

		/** Screen position of a point, taking the nearest copy across the antimeridian. */
		private float[] toScreen(LatLng point) {
			double s = scale();
			double dx = worldX(point.longitude) - worldX(target.longitude);
			if (dx >= 0.5) {
				dx -= 1.0;
			} else if (dx < -0.5) {
				dx += 1.0;
			}
			double dy = worldY(point.latitude) - worldY(target.latitude);
			return new float[] { (float) (getWidth() / 2.0 + dx * s), (float) (getHeight() / 2.0 + dy * s) };
		}

		/** Height above the marker's point where its info window sits. */
		private float anchorHeight(Marker marker) {
			Bitmap icon = marker.getIconBitmap();
			return icon != null ? icon.getHeight() : dp(6);
		}

		void setInfoWindow(View window) {
			if (window == infoWindow) {
				requestLayout();
				return;
			}
			if (infoWindow != null) {
				removeView(infoWindow);
			}
			infoWindow = window;
			if (window != null) {
				detachFromParent(window);
				addView(window, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			requestLayout();
			invalidate();
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			if (infoWindow != null && infoWindowMarker != null) {
				float[] p = toScreen(infoWindowMarker.getPosition());
				int w = infoWindow.getMeasuredWidth();
				int h = infoWindow.getMeasuredHeight();
				int l = Math.round(p[0] - w / 2f);
				int t = Math.round(p[1] - anchorHeight(infoWindowMarker) - h);
				infoWindow.layout(l, t, l + w, t + h);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int width = getWidth();
			int height = getHeight();
			canvas.drawColor(backgroundColor());

			// A grid fixed to the world, so that panning visibly moves the map.
			double s = scale();
			float step = dp(64);
			float offX = (float) mod(worldX(target.longitude) * s - width / 2.0, step);
			float offY = (float) mod(worldY(target.latitude) * s - height / 2.0, step);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Math.max(1f, density));
			paint.setColor(gridColor());
			for (float x = -offX; x <= width; x += step) {
				canvas.drawLine(x, 0, x, height, paint);
			}
			for (float y = -offY; y <= height; y += step) {
				canvas.drawLine(0, y, width, y, paint);
			}

			paint.setStyle(Paint.Style.FILL);
			for (Marker marker : markers) {
				float[] p = toScreen(marker.getPosition());
				Bitmap icon = marker.getIconBitmap();
				if (icon != null) {
					// Anchored at the middle of the bottom edge.
					canvas.drawBitmap(icon, p[0] - icon.getWidth() / 2f, p[1] - icon.getHeight(), paint);
				} else {
					paint.setColor(0xFFE53935);
					canvas.drawCircle(p[0], p[1], dp(6), paint);
					paint.setColor(Color.WHITE);
					canvas.drawCircle(p[0], p[1], dp(2), paint);
				}
			}
		}

		private int backgroundColor() {
			switch (mapType) {
			case MAP_TYPE_SATELLITE:
				return 0xFF2E3D2F;
			case MAP_TYPE_HYBRID:
				return 0xFF3A4A3B;
			case MAP_TYPE_TERRAIN:
				return 0xFFDDE4CB;
			case MAP_TYPE_NORMAL:
				return 0xFFEEEAE2;
			default:
				return 0xFFF5F5F5;
			}
		}

		private int gridColor() {
			return (mapType == MAP_TYPE_SATELLITE || mapType == MAP_TYPE_HYBRID) ? 0x40FFFFFF : 0x30000000;
		}

		private double mod(double value, double m) {
			double r = value % m;
			return r < 0 ? r + m : r;
		}

		/**
		 * Dragging pans the camera. The change is reported when the finger lifts, after the
		 * TouchableWrapper around this view has passed on the release.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				cancelAnimation();
				downX = lastX = event.getX();
				downY = lastY = event.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE: {
				float x = event.getX();
				float y = event.getY();
				if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
					dragging = true;
					lastX = x;
					lastY = y;
				}
				if (dragging) {
					double s = scale();
					double nx = worldX(target.longitude) - (x - lastX) / s;
					double ny = worldY(target.latitude) - (y - lastY) / s;
					lastX = x;
					lastY = y;
					setCamera(new LatLng(latitudeOf(ny), longitudeOf(nx)), zoom);
				}
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					notifyCameraChange();
				}
				return true;
			default:
				return true;
			}
		}
	}
}
