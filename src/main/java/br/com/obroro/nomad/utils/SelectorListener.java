package br.com.obroro.nomad.utils;

/**
 * Listener para quando o cliente click em uma opcao do "menu de selecao".
 */
public interface SelectorListener {
	/**
	 * Each callback receives the string of the entry the user chose.
	 */
	public void onCallClicked(String toCall);
	public void onTransferClicked(String toTransfer);
	public void onAddFavoriteClicked(String favorite);
}
