package br.com.obroro.nomad.control;

/**
 * Lets a fragment ask its host activity to show another tab, by the tab's index.
 */
public interface ITabControl {
    void setSelectedNavigationItem(int tab);
}
