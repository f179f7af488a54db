/*
 * Base for screens that must each supply a display name.
 */
package br.com.obroro.nomad;

import android.content.Context;
import android.support.v4.app.Fragment;

public abstract class FragmentBase extends Fragment {

    public abstract String getFragmentName(Context context);
}
