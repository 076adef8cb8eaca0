/*
 * Stand-in for the aFileDialog library's file chooser (ar.com.daidalos.afiledialog), which can't
 * be had: a plain list of the folders and of the files matching the "input_regex_filter" extra,
 * starting at external storage. Picking a file returns it in the "output_file_object" extra.
 */
package ar.com.daidalos.afiledialog;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserActivity extends ListActivity {

	public static final String INPUT_REGEX_FILTER = "input_regex_filter";
	public static final String OUTPUT_FILE_OBJECT = "output_file_object";

	private final List<File> mFiles = new ArrayList<>();
	private String mFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFilter = getIntent().getStringExtra(INPUT_REGEX_FILTER);
		show(Environment.getExternalStorageDirectory());
	}

	private void show(File folder) {
		setTitle(folder.getAbsolutePath());
		mFiles.clear();
		if (folder.getParentFile() != null) {
			mFiles.add(folder.getParentFile());
		}
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory() || mFilter == null || file.getName().matches(mFilter)) {
					mFiles.add(file);
				}
			}
		}
		List<String> names = new ArrayList<>();
		for (File file : mFiles) {
			names.add(file.equals(folder.getParentFile()) ? ".." : file.isDirectory() ? file.getName() + "/" : file.getName());
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = mFiles.get(position);
		if (file.isDirectory()) {
			show(file);
		} else {
			setResult(RESULT_OK, new Intent().putExtra(OUTPUT_FILE_OBJECT, file));
			finish();
		}
	}
}
