// Stand-in for the bindroid library's UiBinder (not served): one-way binding done once at bind time,
// model.get<Propriedade>() -> converter -> view.set<Propriedade>(CharSequence).
package bindroid.ui;

import android.app.Activity;
import android.view.View;

import bindroid.BindingMode;
import bindroid.converters.ToStringConverter;

public class UiBinder {
    public static void bind(Activity activity, int viewId, String viewProperty, Object model, String modelProperty,
                            BindingMode mode, ToStringConverter converter) {
        View view = activity.findViewById(viewId);
        try {
            Object valor = model.getClass().getMethod("get" + modelProperty).invoke(model);
            view.getClass().getMethod("set" + viewProperty, CharSequence.class).invoke(view, converter.convert(valor));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
