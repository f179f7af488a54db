/*
 * Holds one dialog option: its label, icon resource, action id and an enabled flag that starts
 * true.
 */
package br.com.obroro.nomad.utils;

public class Selector
{
    public String label;
    public int iconId;
    public int id;
    private boolean mEnabled = true;

    public Selector(String label, int iconId, int id)
    {
        this.label = label;
        this.iconId = iconId;
        this.id = id;
    }

    public void setEnabled(boolean enabled)
    {
        mEnabled = enabled;
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }
}
