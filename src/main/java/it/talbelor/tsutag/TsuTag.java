/*
 * Launcher screen that inflates activity_tsu_tag and, when the view sponsor_bt is clicked, starts
 * SponsorActivity through an explicit intent built from this activity.
 */
package it.talbelor.tsutag;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

public class TsuTag extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tsu_tag);

        findViewById(R.id.sponsor_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(TsuTag.this, SponsorActivity.class));
            }
        });
    }
}
