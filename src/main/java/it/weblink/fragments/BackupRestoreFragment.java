package it.weblink.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import it.weblink.Utils.FileDownloaderCallback;
import it.weblink.Utils.GZip;
import it.weblink.Utils.SharedData;
import it.weblink.ordini.backup.BackupController;
import it.weblink.uppordinilibreria.R;

import java.io.File;

/**
 * Sends the orders database to the server, or replaces it with the agent's last backup there,
 * unpacked the way LoginRemoto unpacks it at login.
 */
public class BackupRestoreFragment extends Fragment implements FileDownloaderCallback {

    public BackupRestoreFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backup_restore, container, false);

        view.findViewById(R.id.buttonBackup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackupController.sendBackupToServer(getActivity(), true);
            }
        });

        view.findViewById(R.id.buttonRestore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackupController.getBackupFromServer(getActivity(), BackupRestoreFragment.this, true);
            }
        });

        return view;
    }

    @Override
    public void onTaskComplete(String result) {
        if (result != null) {
            String startPath = SharedData.appDir + File.separator + "databases" + File.separator + "Ordini_gz_.sqlite";
            String destPath = SharedData.appDir + File.separator + "databases" + File.separator + "Ordini.sqlite";
            boolean ok = GZip.decompressFile(startPath, destPath);
            if (getActivity() != null)
                Toast.makeText(getActivity(), ok ? R.string.restore_ok : R.string.restore_ko, Toast.LENGTH_LONG).show();
        }
    }
}
