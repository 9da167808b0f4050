package com.velvirex.battle.ui.activities;

import androidx.appcompat.app.AppCompatActivity;

/** The wallet screen that AddMoneyActivity's back arrow opens; nothing here says what it shows. */
public class MyWalletActivity extends AppCompatActivity {
}
