/*
 * Stand-in for com.taig.pmc.PopupMenuCompat (PopupMenuCompat library), which no registry serves:
 * the members the app calls, handed on to the support library's PopupMenu.
 */
package com.taig.pmc;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class PopupMenuCompat {
	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(MenuItem item);
	}

	private final PopupMenu popupMenu;

	private PopupMenuCompat(Context context, View anchor) {
		popupMenu = new PopupMenu(context, anchor);
	}

	public static PopupMenuCompat newInstance(Context context, View anchor) {
		return new PopupMenuCompat(context, anchor);
	}

	public void inflate(int menuRes) {
		popupMenu.inflate(menuRes);
	}

	public Menu getMenu() {
		return popupMenu.getMenu();
	}

	public void show() {
		popupMenu.show();
	}

	public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return listener.onMenuItemClick(item);
			}
		});
	}
}
