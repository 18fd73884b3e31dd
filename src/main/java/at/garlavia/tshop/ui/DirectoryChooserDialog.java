package at.garlavia.tshop.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows a dialog for browsing the file system as soon as it is constructed. In file mode a tap on
 * a file returns its path; otherwise OK returns the directory shown.
 */
public class DirectoryChooserDialog {

	public interface Result {
		void onChooseDirectory(String dir);
	}

	private static final String UP = "..";

	private final boolean fileMode;
	private final Result result;
	private final ArrayAdapter<String> adapter;
	private final AlertDialog dialog;
	private File dir;

	public DirectoryChooserDialog(Context context, boolean fileMode, Result result, String startDir) {
		this.fileMode = fileMode;
		this.result = result;

		// "//" (what the callers pass), "" and the root have no parent: start on external storage
		// then, as also for an unreadable directory.
		dir = new File(startDir == null ? "" : startDir);
		if (dir.getParentFile() == null || !dir.isDirectory() || !dir.canRead())
			dir = Environment.getExternalStorageDirectory();

		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = adapter.getItem(position);
				File target = UP.equals(name) ? dir.getParentFile() : new File(dir, name);
				if (target.isDirectory()) {
					dir = target;
					update();
				} else {
					dialog.dismiss();
					DirectoryChooserDialog.this.result.onChooseDirectory(target.getAbsolutePath());
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(dir.getAbsolutePath())
				.setView(list)
				.setNegativeButton(android.R.string.cancel, null);
		if (!fileMode) {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					DirectoryChooserDialog.this.result.onChooseDirectory(dir.getAbsolutePath());
				}
			});
		}
		dialog = builder.create();
		update();
		dialog.show();
	}

	/** Lists ".." (unless at the root), the subdirectories and, in file mode, the files of dir. */
	private void update() {
		List<String> names = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() || fileMode)
					names.add(f.getName());
			}
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		if (dir.getParentFile() != null)
			names.add(0, UP);
		adapter.clear();
		adapter.addAll(names);
		dialog.setTitle(dir.getAbsolutePath());
	}
}
