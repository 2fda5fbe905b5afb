package it.weblink.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.weblink.Utils.Procedure;
import it.weblink.ordini.AgentInfo;
import it.weblink.theme.dinamics.DynamicsThemes;
import it.weblink.uppordinilibreria.R;

/**
 * The device's details: its id as the server knows it (Procedure.getUniqueId), the app version
 * and the logged-in agent.
 */
public class DeviceDetailsFragment extends Fragment {

    public DeviceDetailsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_details, container, false);

        String version = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName + " (" + pInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String agente = "";
        if (Procedure.isLogged())
            agente = (AgentInfo.NAME + " " + AgentInfo.SURNAME).trim() + (AgentInfo.CODE.equals("") ? "" : " (" + AgentInfo.CODE + ")");

        int mainColor = DynamicsThemes.colorForView(DynamicsThemes.View.Main);
        setText(view, R.id.textViewDeviceId, Procedure.getUniqueId(getActivity()), mainColor);
        setText(view, R.id.textViewDeviceAppVersion, version, mainColor);
        setText(view, R.id.textViewDeviceAgent, agente, mainColor);

        return view;
    }

    private void setText(View view, int id, String text, int color) {
        TextView tv = (TextView) view.findViewById(id);
        tv.setText(text);
        tv.setTextColor(color);
    }
}
