/*
 * Shows a connection-error screen whose one button returns to MainActivity. MainActivity opens
 * this screen from its WebView error callback.
 */
package com.zenrenix.eta.whats7;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class BalantiHataActivity extends AppCompatActivity {

    Button btn_tekrar_dene;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balanti_hata);

        btn_tekrar_dene = findViewById(R.id.btn_tekrar_dene);

        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // removed instead of another copy being stacked over this screen.
        final Intent main_activity = new Intent(this,MainActivity.class);
        main_activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        btn_tekrar_dene.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(main_activity);
            }
        });
    }
}
