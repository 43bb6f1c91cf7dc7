/*
 * Shows the company_detail layout and has no behavior of its own.
 */
package com.zalromex;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Company_detail extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_detail);
    }
}
