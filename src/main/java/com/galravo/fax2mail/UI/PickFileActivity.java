/*
 * Lets the user pick a fax-ready file and hands it back to the caller as an activity result. The
 * caller must start it with ACTION_PICK and a directory path as data. The list is filled either by
 * walking that directory tree for files whose extension maps to a MIME type, or from stored fax
 * records when the scenarios extra is true. Entries are sorted newest first, and typing in the
 * search box narrows the list by file name.
 */
package com.galravo.fax2mail.UI;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galravo.fax2mail.Data.FaxFile;
import com.galravo.fax2mail.Data.FaxScenario;
import com.galravo.fax2mail.R;
import com.galravo.utils.VayoLog;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

public class PickFileActivity extends DecoratorActivity {
	public static final String EXTRA_FAX_FILE = "EXTRA_FAX_FILE";
    public static final String EXTRA_PICK_FAX_SCENARIOS = "EXTRA_PICK_FAX_SCENARIOS";
	private PickAFileAdapter mAdapter = null;
	private ListView mFileListView = null;
	private Intent resultIntent = new Intent();
	private EditText mEtFilter = null;
    private boolean isToLoadScenarios = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.pick_a_file_description);
		setContentView(R.layout.pick_a_file);
        isToLoadScenarios = getIntent().getBooleanExtra(EXTRA_PICK_FAX_SCENARIOS, false);

		mEtFilter = (EditText)findViewById(R.id.pf_et_search);
		mHeaderText.setText(R.string.pick_a_file_title);

        // Any other action throws at creation; the intent data must also be a directory path, or
        // the adapter constructor throws.
        if(!Intent.ACTION_PICK.equals(getIntent().getAction())) {
			throw new RuntimeException("Only " + Intent.ACTION_PICK + " currently available");
        }

		mFileListView = (ListView)findViewById(R.id.pfile_list_view);
		mFileListView.setAdapter(mAdapter = new PickAFileAdapter(new File(getIntent().getData().getPath())));
		mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's current, possibly filtered, list, so the
                // tapped row and the returned file match.
                FaxFile ff = (FaxFile) mAdapter.getItem(position);
				resultIntent.putExtra(EXTRA_FAX_FILE, ff);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		});

		mEtFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on each keystroke with the full current text, so filter starts again from
				// the complete list every time.
				mAdapter.filter(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});
	}

	private class PickAFileAdapter  extends BaseAdapter {
		/**
		 * mFileList holds the rows shown and mFilteredFileList the entries hidden by the current
		 * filter; together they hold every loaded file.
		 */
		final Vector<FaxFile> mFileList = new Vector<FaxFile>();
		final Vector<FaxFile> mFilteredFileList = new Vector<FaxFile>();
		
		/**
		 * Used for its side effect: a matching file is added to mFileList here and false is
		 * returned, so listFiles yields only directories, which the recursion descends into. A
		 * file whose extension gives no MIME type is dropped.
		 */
		final FileFilter mFileFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				
				if (pathname.isDirectory())
					return true;
				
				FaxFile.MimeType type = FaxFile.MimeType.guessFromExtension(pathname);
				if (type != null) {
					mFileList.add(new FaxFile(pathname.getAbsolutePath(), type));
				}
				
				return false;
			}
		};
		
		final File mRootDir;

		private PickAFileAdapter(File srcDir) {

			mRootDir = srcDir;
			
			if(mRootDir == null || !mRootDir.isDirectory())
				throw new RuntimeException("This Activity accepts only directory object");

            // Stored records replace the disk scan, though the directory is still required to
            // exist.
            if(isToLoadScenarios) {
                margeWithStoredFaxScenarios();
            } else
                getAllFilesRecursively(mRootDir);

			sortByDate();
		}

        private void getAllFilesRecursively(File srcDir) {
            if (srcDir == null)
                return;

            File[] files = srcDir.listFiles(mFileFilter);

            // A null result or a directory with no subdirectories ends this branch; its files were
            // already collected by the filter.
            if (files == null || files.length == 0)
                return;

            for (File f : files)
                getAllFilesRecursively(f);
        }

        private void margeWithStoredFaxScenarios() {
            try {
                for(Map.Entry<String, FaxScenario> entry : getMyApplication().getRecordManager().getFaxRecordsSet()) {
                    mFileList.add(new FaxFile(entry.getKey(), entry.getValue()));
                }
            } catch (Exception e) {
                VayoLog.log(Level.WARNING, "Unable to process Fax Record Set ", e);
            }
        }

        private void sortByDate() {
            Collections.sort(mFileList, new Comparator<FaxFile>() {
                @Override
                public int compare(FaxFile first, FaxFile second) {
                    // Descending order: for lastModified 200 and 100, first=200 gives -1, so the
                    // newer file comes first.
                    if (second.lastModified() < first.lastModified()) {
                        return -1;
                    } else if (second.lastModified() == first.lastModified()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }

		@Override
		public int getCount() {
			return mFileList.size() ;
		}

		@Override
		public Object getItem(int i) {
			return mFileList.get(i);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if(convertView == null){
				LayoutInflater inflater = LayoutInflater.from(PickFileActivity.this);
				convertView = inflater.inflate(R.layout.file_record, null);
			}

			((TextView)convertView.findViewById(R.id.fr_title)).setText(mFileList.get(position).getName());
			((TextView)convertView.findViewById(R.id.fr_subtitle)).setText(mFileList.get(position).getAbsolutePath());

			return convertView;
		}

		public void filter(CharSequence charSequence) {
			
			// Brings back the entries hidden by the previous filter before the new text is
			// applied.
			mFileList.addAll(mFilteredFileList);
			mFilteredFileList.clear();
			
			// For text "a" and files a.pdf and b.tif, b.tif moves to the hidden list and only
			// a.pdf stays; empty text leaves everything shown. Matching is a case-sensitive
			// substring test on the name.
			if(!TextUtils.isEmpty(charSequence)){
				for(FaxFile file : mFileList){
					if(!file.getName().contains(charSequence)){
						mFilteredFileList.add(file);
					}
				}
				mFileList.removeAll(mFilteredFileList);
			}

			// Restored entries were appended at the end, so the list is re-sorted before the view
			// refreshes.
			sortByDate();
			notifyDataSetChanged();
		}
	}
}
