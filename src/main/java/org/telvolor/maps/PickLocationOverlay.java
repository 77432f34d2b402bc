/*
 * Lets the user pick a map location by dragging a pin drawn over a MapView. Touch events record
 * whether the pin is held and where the finger is. Each redraw passes that state to the inner
 * StarPin, which steps a frame-based lift, restore or drop animation and chooses the bitmap and
 * how high to draw it. When a drop finishes, StarPin turns the dropped screen point back into a
 * GeoPoint, stores it as the location and notifies the location listener. Pin state changes reach
 * the status listener through setStatus. Until a location is set, nothing is drawn and touches are
 * not consumed.
 */
package org.telvolor.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import org.telvolor.android.R;
import org.telvolor.client.Callback;
import org.telvolor.common.BitmapResFactory;

public class PickLocationOverlay extends Overlay {

  /**
   * Public status values sent to the status listener; StarPin keeps its own finer states, which
   * setStatus maps onto these.
   */
  public static final int NORMAL = 0;   
  public static final int LIFTING = 1;
  public static final int LIFTED = 2;
  public static final int DROPING = 3;
  
  /**
   * Anchor inside the pin bitmaps: the bitmap is drawn at x - 13, y - 33, so its pixel (13, 33)
   * lands on the pin position.
   */
  private static final int SX = 13;
  private static final int SY = 33;
  
  private MapView mapView;
  private Paint paint;
  
  /**
   * True from a touch-down within selectRadius of the pin until the touch is released or
   * cancelled.
   */
  private boolean down = false;
  private float selectRadius;
  /**
   * Last finger position, updated only after the drag threshold has been passed.
   */
  private int mx;
  private int my;
  /**
   * Pin position minus finger position at touch-down, so the pin keeps its grab offset instead of
   * jumping under the finger.
   */
  private int dx;
  private int dy;
  private boolean moved = false;

  protected StarPin pin;

  private GeoPoint location;
  private Callback<GeoPoint> locationChangedListener;
  private Callback<Integer> statusChangedListener;
  private int status;

  public PickLocationOverlay(MapView mapView) {
    super();

    this.mapView = mapView;

    paint = new Paint();
    paint.setColor(Color.BLACK);
    paint.setStyle(Paint.Style.FILL);

    // Compared against a Manhattan distance, not a straight-line one, in onTouchEvent.
    selectRadius = mapView.getContext().getResources().getDimension(R.dimen.drop_pin_select_radius);

    // StarPin reads mapView in its constructor, so mapView must already be assigned here.
    pin = new StarPin();
  }
  
  public GeoPoint location() {
    return location;
  }

  /**
   * Sets the location at once, with no animation, then requests a redraw and notifies the
   * listener.
   */
  public void setLocation(GeoPoint p) {
    location = p;
    mapView.postInvalidate();

    if (locationChangedListener != null)
      locationChangedListener.call("locationChanged", p);
  }

  public void setOnLocationChangedListener(Callback<GeoPoint> listener) {
    this.locationChangedListener = listener;
  }

  public int status() {
    return status;
  }

  public void setOnStatusChangedListener(Callback<Integer> listener) {
    this.statusChangedListener = listener;
  }

  /**
   * StarPin states reuse the same numbers (0 to 3), and its PINING (4) is also reported as
   * DROPING; any other value leaves the status unchanged, and the listener fires only when the
   * mapped value differs.
   */
  protected void setStatus(int status) {
    int oldStatus = this.status;
    
    switch (status) {
      case NORMAL: this.status = NORMAL; break;
      case LIFTING: this.status = LIFTING; break;
      case LIFTED: this.status = LIFTED; break;
      case DROPING: this.status = DROPING; break;
      case PickLocationOverlay.StarPin.PINING: this.status = DROPING; break;
    }
    
    if (oldStatus != this.status && statusChangedListener != null)
      statusChangedListener.call("statusChanged", this.status);
  }

  /**
   * Pin animation state machine, advanced one frame per draw call.
   */
  protected class StarPin {
    private static final int NONE = 0;   
    private static final int LIFTING = 1;
    private static final int LIFTED = 2;
    private static final int RESTORING = 3;
    private static final int PINING = 4;
    
    /**
     * Pixel heights by which the pin is drawn above its anchor.
     */
    private static final int LIFT_DISTANCE = 40;
    private static final int POPUP_DISTANCE = 40;
    
    /**
     * RESTORING frames 0 to 6 fall and 7 to 11 bounce; PINING frames 1 to 5 rise, 6 to 10 fall and
     * 11 to 15 bounce.
     */
    private static final int LIFTING_FRAMES = 6;
    private static final int RESTORING_FRAMES = 11;
    private static final int RESTORING_FRAMES_1 = 6;
    private static final int PINING_FRAMES_1 = 5;
    private static final int PINING_FRAMES_2 = 5;
    private static final int PINING_FRAMES = 15;
    
    private Bitmap normal;
    private Bitmap floating;
    private Bitmap down1;
    private Bitmap down2;
    private Bitmap down3;
    
    /**
     * Time of the last frame advance; frames advance at most once per 25 ms.
     */
    private long prevTime;
    private int status;
    private int frame;
    
    public StarPin() {
      Context context = PickLocationOverlay.this.mapView.getContext();
      
      this.normal = BitmapResFactory.getBitmap(context, R.drawable.pin_pink_fixed);
      this.floating = BitmapResFactory.getBitmap(context, R.drawable.pin_pink_float);
      this.down1 = BitmapResFactory.getBitmap(context, R.drawable.pin_pink_down1);
      this.down2 = BitmapResFactory.getBitmap(context, R.drawable.pin_pink_down2);
      this.down3 = BitmapResFactory.getBitmap(context, R.drawable.pin_pink_down3);
    }
    
    /**
     * First applies the held or released input to the state, then advances the frame, draws, and
     * finally stores a new location and reports status.
     */
    public void draw(Canvas canvas, MapView mapView, float x, float y, boolean lift, boolean moved) {
      boolean requestInvalid = false;
      boolean newLocation = false;
      boolean statusChanged = false;

      if (lift) {
        if (this.status == NONE) {
          this.status = LIFTING;
          this.frame = 0;
          statusChanged = true;
        }
        else if (this.status == RESTORING) {
          this.status = LIFTING;
          // Reverses a restore into a lift: restoring frame 2 becomes lifting frame 4.
          this.frame = Math.max(0, LIFTING_FRAMES - this.frame);
          statusChanged = true;
        }
      }
      else {
        if (this.status == LIFTED) {
          if (moved) {
            this.status = PINING;
            this.frame = 0;
            statusChanged = true;
          }
          else {
            this.status = RESTORING;
            this.frame = 0;
            statusChanged = true;
          }
        }
        else if (this.status == LIFTING) {
          this.status = RESTORING;
          // Releasing mid-lift at lifting frame 2 gives restoring frame 11 - (6 - 2) = 7, past
          // RESTORING_FRAMES_1, so the bounce bitmaps start at once.
          this.frame = RESTORING_FRAMES - (LIFTING_FRAMES - this.frame);
          statusChanged = true;
        }
      }
      
      long curTime = AnimationUtils.currentAnimationTimeMillis();
      
      // Too soon to advance; still request a redraw so the animation keeps running.
      if ((curTime - this.prevTime) < 25) {
        requestInvalid = true;
      }
      else {
        this.prevTime = curTime;

        if (this.status == LIFTING) {
          this.frame++;
          if (this.frame > LIFTING_FRAMES) {
            this.status = LIFTED;
            this.frame = 0;
            statusChanged = true;
          }
          requestInvalid = true;
        }
        else if (this.status == RESTORING) {
          this.frame++;
          if (this.frame > RESTORING_FRAMES) {
            this.status = NONE;
            this.frame = 0;
            statusChanged = true;
          }
          requestInvalid = true;
        }
        else if (this.status == PINING) {
          this.frame++;
          if (this.frame > PINING_FRAMES) {
            this.status = NONE;
            this.frame = 0;
            newLocation = true;
            statusChanged = true;
          }
          requestInvalid = true;
        }
      }
      
      if (this.status == NONE) {
        // On the single draw after a drop ends, the pin is still drawn 40 px up; later draws use
        // the projected location at that same screen point.
        draw(canvas, this.normal, x, y, newLocation ? POPUP_DISTANCE : 0);
      }
      else if (this.status == LIFTED) {
        draw(canvas, this.floating, x, y, LIFT_DISTANCE);
      }
      else if (this.status == LIFTING) {
        draw(canvas, this.floating, x, y, offset(this.frame, LIFTING_FRAMES, LIFT_DISTANCE));
      }
      else if (this.status == RESTORING) {
        if (this.frame > RESTORING_FRAMES_1) {
          // Frames 7 to 11 give 1 to 5, showing down1, down2, down3, down2, down1.
          switch (this.frame - RESTORING_FRAMES_1) {
          case 1: case 5: draw(canvas, this.down1, x, y, 0); break;
          case 2: case 4: draw(canvas, this.down2, x, y, 0); break;
          case 3: draw(canvas, this.down3, x, y, 0); break;
          }
        }
        else {
          draw(canvas, this.floating, x, y, LIFT_DISTANCE - offset(this.frame, LIFTING_FRAMES, LIFT_DISTANCE));
        }
      }
      else if (this.status == PINING) {
        if (this.frame > PINING_FRAMES_1 + PINING_FRAMES_2) {
          switch (this.frame - (PINING_FRAMES_1 + PINING_FRAMES_2)) {
          case 1: case 5: draw(canvas, this.down1, x, y, LIFT_DISTANCE); break;
          case 2: case 4: draw(canvas, this.down2, x, y, LIFT_DISTANCE); break;
          case 3: draw(canvas, this.down3, x, y, LIFT_DISTANCE); break;
          }
        }
        else if (this.frame > PINING_FRAMES_1) {
          // Falls from 80 back to 40: frame 8 gives 80 - offset(3, 5, 40) = 80 - 14 = 66.
          draw(canvas, this.floating, x, y, LIFT_DISTANCE * 2 - offset(this.frame - PINING_FRAMES_1, PINING_FRAMES_2, LIFT_DISTANCE));
        }
        else {
          draw(canvas, this.floating, x, y, offset(this.frame, PINING_FRAMES_1, LIFT_DISTANCE) + LIFT_DISTANCE);
        }
      }
      
      if (newLocation) {
        Projection pj = mapView.getProjection();
        // Takes the point 40 px above the drag position, where the dropped pin sits, so drawing it
        // later with no lift keeps it in place.
        PickLocationOverlay.this.location = pj.fromPixels((int)x, (int)(y - LIFT_DISTANCE));
        mapView.postInvalidate();

        if (PickLocationOverlay.this.locationChangedListener != null)
          PickLocationOverlay.this.locationChangedListener.call("locationChanged", location());
      }
      else if (requestInvalid) {
        mapView.postInvalidate();
      }
      
      // Runs last, so listeners see the new location before the status change.
      if (statusChanged)
        PickLocationOverlay.this.setStatus(this.status);
    }
    
    private void draw(Canvas canvas, Bitmap bmp, float x, float y, int dy) {
      canvas.drawBitmap(bmp, x - SX, y - SY - dy, paint);
    }

    /**
     * Quadratic ease-in: offset(3, 6, 40) = 0.25 * 40 = 10.
     */
    private int offset(int cur, int total, int distance) {
      double d = ((double)cur) / ((double)total);
      d = d * d;
      return (int)(distance * d);
    }
  }
  
  /**
   * Returning true consumes the event so the map does not pan; returning false lets the map handle
   * it.
   */
  public boolean onTouchEvent(MotionEvent e, MapView mapView) {
    if (location != null) {
      switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
          Projection p = mapView.getProjection();
          Point po = p.toPixels(location, null);
          
          // Manhattan distance from the finger to the pin's projected pixel.
          if ((Math.abs(e.getX() - po.x) + Math.abs(e.getY() - po.y)) < selectRadius) {
            down = true;
            mx = (int)e.getX();
            my = (int)e.getY();
            dx = (int)(po.x - e.getX());
            dy = (int)(po.y - e.getY());
            moved = false;
            mapView.invalidate();
            return true;
          }
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          if (down) {
            down = false;
            mapView.invalidate();
            return true;
          }
          break;
        case MotionEvent.ACTION_MOVE:
          if (down) {
            // The pin follows the finger only after it has travelled more than 4 px, so a tap
            // alone is treated as not moved.
            if (!moved && (Math.abs(e.getX() - mx) + Math.abs(e.getY() - my)) > 4.0f) {
              moved = true;
            }
            if (moved) {
              mx = (int)e.getX();
              my = (int)e.getY();
              mapView.invalidate();
            }
            // Consumed even before the threshold is passed, so the map does not pan while the pin
            // is held.
            return true;
          }
          break;
      }
    }
    return false;
  }
  
  /**
   * Draws only in the non-shadow pass.
   */
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    GeoPoint location = this.location();
    
    if (location != null && !shadow) {
      // While idle the pin follows the map through the projection; while animating it follows the
      // finger plus the grab offset.
      if (pin.status == PickLocationOverlay.StarPin.NONE) {
        Point po = mapView.getProjection().toPixels(location, null);
        pin.draw(canvas, mapView, po.x, po.y, down, moved);
      }
      else {
        pin.draw(canvas, mapView, mx + dx, my + dy, down, moved);
      }
    }
  }
}
