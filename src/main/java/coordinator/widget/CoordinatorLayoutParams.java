/*
 * Layout parameters for a child of a CoordinatorLayout: margins plus gravity, anchor, keyline and
 * inset-edge settings, an optional behavior object and per-child runtime state such as a bounds
 * rectangle and two interaction flags. Every constructor first sets the same defaults: no gravity,
 * keyline -1, no anchor and zero inset edges. Only the attribute-set constructor then reads XML
 * values. When a behavior attribute is present, it resolves a class name, builds the behavior
 * through a reflective constructor cached by class name in CoordinatorLayout.sConstructors, and
 * then tells the behavior it was attached.
 */
package coordinator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public final class CoordinatorLayoutParams extends ViewGroup.MarginLayoutParams {

//Public Fields
    public View anchorView;
    public boolean hasBehaviorAttr = false;
    public boolean didBlockInteraction;
    public boolean didAfterNestedScroll;
    public final Rect boundsRect;
    public int anchorId;
    public int anchorGravity;
    public int keyline;
    public int gravity;
    public int insetEdge;
    public int dodgeInsetEdges;
    public CoordinatorBehavior behavior;
    public View dependencyView;
    public int layoutX;
    public int layoutY;

    public CoordinatorLayoutParams() {
        super(WRAP_CONTENT, WRAP_CONTENT);
        gravity = Gravity.NO_GRAVITY;
        anchorGravity = Gravity.NO_GRAVITY;
        keyline = -1;
        anchorId = View.NO_ID;
        insetEdge = 0;
        dodgeInsetEdges = 0;
        boundsRect = new Rect();
    }

    public CoordinatorLayoutParams(ViewGroup.MarginLayoutParams params) {
        super(params);
        gravity = Gravity.NO_GRAVITY;
        anchorGravity = Gravity.NO_GRAVITY;
        keyline = -1;
        anchorId = View.NO_ID;
        insetEdge = 0;
        dodgeInsetEdges = 0;
        boundsRect = new Rect();
    }

    /**
     * Only the size and margin values come from source through super; the coordinator-specific
     * fields start at the defaults below, and behavior stays null.
     */
    public CoordinatorLayoutParams(CoordinatorLayoutParams source) {
        super(source);
        gravity = Gravity.NO_GRAVITY;
        anchorGravity = Gravity.NO_GRAVITY;
        keyline = -1;
        anchorId = View.NO_ID;
        insetEdge = 0;
        dodgeInsetEdges = 0;
        boundsRect = new Rect();
    }

    public CoordinatorLayoutParams(ViewGroup.LayoutParams params) {
        super(params);
        gravity = Gravity.NO_GRAVITY;
        anchorGravity = Gravity.NO_GRAVITY;
        keyline = -1;
        anchorId = View.NO_ID;
        insetEdge = 0;
        dodgeInsetEdges = 0;
        boundsRect = new Rect();
    }

    public CoordinatorLayoutParams(Context context, AttributeSet attrs) {
        super(context, attrs);
        gravity = Gravity.NO_GRAVITY;
        anchorGravity = Gravity.NO_GRAVITY;
        keyline = -1;
        anchorId = View.NO_ID;
        insetEdge = 0;
        dodgeInsetEdges = 0;
        boundsRect = new Rect();
        // The numeric indices are positions in the res.CoordinatorStyleable.layoutParams array.
        // Each read falls back to the default the field already holds, so a missing attribute
        // changes nothing; the anchor fallback -1 equals View.NO_ID.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, res.CoordinatorStyleable.layoutParams);
        gravity = styledAttributes.getInteger(0, Gravity.NO_GRAVITY);
        anchorId = styledAttributes.getResourceId(1, -1);
        anchorGravity = styledAttributes.getInteger(2, Gravity.NO_GRAVITY);
        keyline = styledAttributes.getInteger(6, -1);
        insetEdge = styledAttributes.getInt(5, 0);
        dodgeInsetEdges = styledAttributes.getInt(4, 0);
        hasBehaviorAttr = styledAttributes.hasValue(3);
        if(hasBehaviorAttr) {
            String behaviorName = styledAttributes.getString(3);
            // Name resolution: an empty value gives null. A leading dot is prefixed with the app
            // package, so ".MyBehavior" in "pkg.app" becomes "pkg.app.MyBehavior". A name with no
            // dot gets CoordinatorLayout.WIDGET_PACKAGE_NAME prefixed when that is non-empty. Any
            // other dotted name is used as is.
            String className = TextUtils.isEmpty(behaviorName)? null: (behaviorName.startsWith(".")? context.getPackageName() + behaviorName: behaviorName.indexOf('.') < 0? !TextUtils.isEmpty(CoordinatorLayout.WIDGET_PACKAGE_NAME)? CoordinatorLayout.WIDGET_PACKAGE_NAME + '.' + behaviorName: behaviorName: behaviorName);
            if(className == null) {
                behavior = null;
            }
            else {
                try {
                    // The cache map is created lazily on first use, so later inflations of the
                    // same class skip the reflective lookup.
                    Map behaviorMap = (Map) CoordinatorLayout.sConstructors.get();
                    if(behaviorMap == null) {
                        behaviorMap = new HashMap<>();
                        CoordinatorLayout.sConstructors.set(behaviorMap);
                    }
                    Constructor constructor = (Constructor) behaviorMap.get(className);
                    if(constructor == null) {
                        // Passing false loads the class without running its static initializers
                        // yet; they run when the constructor is first invoked.
                        Class<?> behaviorClass = Class.forName(className, false, context.getClassLoader());
                        // The behavior class must expose a public constructor matching
                        // CONSTRUCTOR_PARAMS, because newInstance below is called with exactly the
                        // context and attribute set.
                        constructor = behaviorClass.getConstructor(CoordinatorLayout.CONSTRUCTOR_PARAMS);
                        constructor.setAccessible(true);
                        behaviorMap.put(className, constructor);
                    }
                    behavior = ((CoordinatorBehavior) constructor.newInstance(context, attrs));
                }
                catch(Exception e)                                       {
                    // Any failure, such as an unknown class, no matching constructor or an
                    // exception inside it, is rethrown unchecked, so inflating the layout fails
                    // rather than leaving the child without its declared behavior.
                    throw new RuntimeException("Could not inflate Behavior subclass " + className, e);
                }
            }
        }
        // Recycling happens only after every attribute, including the behavior name, has been
        // read.
        styledAttributes.recycle();
        // The attach callback runs only when a behavior was actually created, and only after this
        // object is fully initialized.
        if(behavior != null) {
            behavior.onAttachedToLayoutParams(this);
        }
    }

    /**
     * Type 0 returns didBlockInteraction and type 1 returns didAfterNestedScroll, reached by
     * breaking out of the switch; any other type returns false.
     */
    public final boolean flagForType(int type) {
        switch(type) {
            default:
                return false;

            case 0:
                return didBlockInteraction;

            case 1:
                break;
        }

        return didAfterNestedScroll;
    }

}
