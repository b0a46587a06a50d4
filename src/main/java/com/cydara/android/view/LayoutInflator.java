package com.cydara.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds views from an Android-style layout XML read from a stream, where the app's compiled
 * layouts cannot be used. An element names a view class: a plain name is looked up in
 * android.widget, then android.view, a dotted name is taken as it is; each class needs a
 * (Context) constructor. android:id="@+id/name" gives the view the int field id.name of the R
 * class handed to inflate. Attributes read: id, visibility, background (#colour or class-path
 * image), padding*, text, textSize, textColor, gravity, orientation, src (class-path image),
 * layout_width, layout_height, layout_margin*, layout_weight, layout_gravity and the
 * RelativeLayout rules; others are ignored.
 */
public class LayoutInflator {

  private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

  /** RelativeLayout's rule attributes, each at the index of its verb (LEFT_OF = 0 ...). */
  private static final List<String> RULES = Arrays.asList("toLeftOf", "toRightOf", "above",
      "below", "alignBaseline", "alignLeft", "alignTop", "alignRight", "alignBottom",
      "alignParentLeft", "alignParentTop", "alignParentRight", "alignParentBottom",
      "centerInParent", "centerHorizontal", "centerVertical", "toStartOf", "toEndOf", "alignStart",
      "alignEnd", "alignParentStart", "alignParentEnd");

  private final Context context;
  private final Class<?> anchor;

  /**
   * @param anchor view classes are loaded through its class loader, and class-path images are
   *     found beside it
   */
  public LayoutInflator(Context context, Class<?> anchor) {

    this.context = context;
    this.anchor = anchor;
  }

  /**
   * @param parent gives the root view its kind of layout params, or null
   * @param attach true to add the root view to parent
   * @return parent when the root was attached to it, else the root view
   */
  public View inflate(InputStream xml, ViewGroup parent, Class<?> rClass, boolean attach) {

    try {

      XmlPullParser parser = Xml.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
      parser.setInput(xml, null);
      Deque<View> open = new ArrayDeque<>();
      View root = null;

      for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT;
          event = parser.next()) {

        if (event == XmlPullParser.END_TAG) {

          open.pop();

        } else if (event == XmlPullParser.START_TAG) {

          View view = create(parser.getName());
          ViewGroup group = open.isEmpty() ? parent : (ViewGroup) open.peek();

          if (group != null) {

            // The parent hands the child its own kind of layout params.
            group.addView(view);

          } else {

            view.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
          }

          apply(view, parser, rClass);
          root = root == null ? view : root;
          open.push(view);
        }
      }

      if (parent != null && !attach) {

        parent.removeView(root);
      }

      return parent != null && attach ? parent : root;

    } catch (XmlPullParserException | IOException | ReflectiveOperationException e) {

      throw new InflateException("Cannot inflate the layout: " + e, e);
    }
  }

  private View create(String tag) throws ReflectiveOperationException {

    Class<?> cls;

    if (tag.indexOf('.') >= 0) {

      cls = Class.forName(tag, true, anchor.getClassLoader());

    } else {

      try {

        cls = Class.forName("android.widget." + tag, true, anchor.getClassLoader());

      } catch (ClassNotFoundException e) {

        cls = Class.forName("android.view." + tag, true, anchor.getClassLoader());
      }
    }

    return (View) cls.getConstructor(Context.class).newInstance(context);
  }

  /**
   * Applies the attributes in two rounds, padding and layout_margin first, so that a side given
   * on its own wins over them as in Android.
   */
  private void apply(View view, XmlPullParser parser, Class<?> rClass)
      throws ReflectiveOperationException {

    ViewGroup.LayoutParams lp = view.getLayoutParams();

    for (int round = 0; round < 2; round++) {

      for (int i = 0; i < parser.getAttributeCount(); i++) {

        String name = parser.getAttributeName(i);
        boolean general = name.equals("padding") || name.equals("layout_margin");

        if (ANDROID_NS.equals(parser.getAttributeNamespace(i)) && general == (round == 0)) {

          if (name.startsWith("layout_")) {

            layout(lp, name.substring(7), parser.getAttributeValue(i), rClass);

          } else {

            attribute(view, name, parser.getAttributeValue(i), rClass);
          }
        }
      }
    }

    view.setLayoutParams(lp);
  }

  private void attribute(View view, String name, String value, Class<?> rClass)
      throws ReflectiveOperationException {

    if (name.equals("id")) {

      view.setId(id(value, rClass));

    } else if (name.equals("visibility")) {

      view.setVisibility(value.equals("gone") ? View.GONE
          : value.equals("invisible") ? View.INVISIBLE : View.VISIBLE);

    } else if (name.equals("background")) {

      if (value.startsWith("#")) {

        view.setBackgroundColor(Color.parseColor(value));

      } else {

        view.setBackground(ViewHelper.getBitmapDrawable(value, anchor, context, true));
      }

    } else if (name.startsWith("padding")) {

      int[] sides = sides(name.substring(7), pixels(value), view.getPaddingLeft(),
          view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
      view.setPadding(sides[0], sides[1], sides[2], sides[3]);

    } else if (name.equals("orientation") && view instanceof LinearLayout) {

      ((LinearLayout) view).setOrientation(value.equals("vertical") ? LinearLayout.VERTICAL
          : LinearLayout.HORIZONTAL);

    } else if (name.equals("gravity")) {

      if (view instanceof TextView) {

        ((TextView) view).setGravity(gravity(value));

      } else if (view instanceof LinearLayout) {

        ((LinearLayout) view).setGravity(gravity(value));

      } else if (view instanceof RelativeLayout) {

        ((RelativeLayout) view).setGravity(gravity(value));
      }

    } else if (name.equals("src") && view instanceof ImageView) {

      ((ImageView) view).setImageDrawable(
          ViewHelper.getBitmapDrawable(value, anchor, context, true));

    } else if (view instanceof TextView) {

      TextView text = (TextView) view;

      if (name.equals("text")) {

        text.setText(value);

      } else if (name.equals("textSize")) {

        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimension(value));

      } else if (name.equals("textColor")) {

        text.setTextColor(Color.parseColor(value));
      }
    }
  }

  private void layout(ViewGroup.LayoutParams lp, String name, String value, Class<?> rClass)
      throws ReflectiveOperationException {

    if (name.equals("width")) {

      lp.width = size(value);

    } else if (name.equals("height")) {

      lp.height = size(value);

    } else if (name.startsWith("margin") && lp instanceof ViewGroup.MarginLayoutParams) {

      ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;
      int[] sides = sides(name.substring(6), pixels(value), margins.leftMargin,
          margins.topMargin, margins.rightMargin, margins.bottomMargin);
      margins.setMargins(sides[0], sides[1], sides[2], sides[3]);

    } else if (name.equals("weight") && lp instanceof LinearLayout.LayoutParams) {

      ((LinearLayout.LayoutParams) lp).weight = Float.parseFloat(value);

    } else if (name.equals("gravity") && lp instanceof LinearLayout.LayoutParams) {

      ((LinearLayout.LayoutParams) lp).gravity = gravity(value);

    } else if (name.equals("gravity") && lp instanceof FrameLayout.LayoutParams) {

      ((FrameLayout.LayoutParams) lp).gravity = gravity(value);

    } else if (RULES.contains(name) && lp instanceof RelativeLayout.LayoutParams) {

      if (!value.equals("false")) {

        ((RelativeLayout.LayoutParams) lp).addRule(RULES.indexOf(name),
            value.equals("true") ? RelativeLayout.TRUE : id(value, rClass));
      }
    }
  }

  /**
   * @param side "" for all four, or Left (Start), Top, Right (End), Bottom
   * @return left, top, right and bottom with that side set to px, the others as they are
   */
  private static int[] sides(String side, int px, int... now) {

    boolean all = side.isEmpty();
    return new int[] {all || side.equals("Left") || side.equals("Start") ? px : now[0],
        all || side.equals("Top") ? px : now[1],
        all || side.equals("Right") || side.equals("End") ? px : now[2],
        all || side.equals("Bottom") ? px : now[3]};
  }

  /**
   * "@+id/name" or "@id/name": the field id.name of rClass.
   */
  private static int id(String value, Class<?> rClass) throws ReflectiveOperationException {

    String name = value.substring(value.indexOf('/') + 1);
    return Class.forName(rClass.getName() + "$id", true, rClass.getClassLoader()).getField(name)
        .getInt(null);
  }

  /**
   * "center_vertical|right": the Gravity constants of those names, or'ed.
   */
  private static int gravity(String value) throws ReflectiveOperationException {

    int gravity = 0;

    for (String name : value.split("\\|")) {

      gravity |= Gravity.class.getField(name.trim().toUpperCase(Locale.ROOT)).getInt(null);
    }

    return gravity;
  }

  private int size(String value) {

    if (value.equals("match_parent") || value.equals("fill_parent")) {

      return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    return value.equals("wrap_content") ? ViewGroup.LayoutParams.WRAP_CONTENT : pixels(value);
  }

  private int pixels(String value) {

    return Math.round(dimension(value));
  }

  /**
   * "12dp" (or dip), "12sp", "12px" or "12" (pixels), in pixels.
   */
  private float dimension(String value) {

    String number = value.replaceAll("[a-z]+$", "");
    String unit = value.substring(number.length());
    int type = unit.equals("dp") || unit.equals("dip") ? TypedValue.COMPLEX_UNIT_DIP
        : unit.equals("sp") ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_PX;
    return TypedValue.applyDimension(type, Float.parseFloat(number),
        context.getResources().getDisplayMetrics());
  }
}
