/*
 * Shows a title-less dialog listing the given strings and passes the tapped row's index to the
 * caller's click listener after closing the dialog. The dialog and listener are kept in static
 * fields so the row click handler can reach them. As a result, only the most recently shown dialog
 * is tracked.
 */
package com.yf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class UiDlg {
	/**
	 * Replaced on each call, so a second dialog opened before a tap leaves the first one
	 * unreachable here.
	 */
	private static AlertDialog alertdialog;
	private static DialogInterface.OnClickListener localListener;

	public static void showListDialog(Context context,
			String[] listName,
			DialogInterface.OnClickListener onClickListener) {
		localListener = onClickListener;
		View view = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.alertdialog_simple_list, null);
		ListView localListView = (ListView) view
				.findViewById(R.id.test_alertdialog_listview);
		localListView.setAdapter(new ArrayAdapter<String>(context,
				R.layout.it_dialog_view, listName));
		localListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent,
					View itemView, int position, long id) {
				// Both fields are read at tap time, not captured, so a tap acts on whatever dialog
				// and listener were stored last.
				alertdialog.dismiss();
				// The row index goes in as the "which" argument, so tapping the third row passes
				// 2.
				localListener.onClick(alertdialog, position);
			}
		});
		alertdialog = new AlertDialog.Builder(context,
				R.style.dialog_exit).create();
		alertdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertdialog.show();
		// Set after show(), since AlertDialog installs its own layout when first shown and would
		// replace an earlier content view.
		alertdialog.setContentView(view);
	}
}
