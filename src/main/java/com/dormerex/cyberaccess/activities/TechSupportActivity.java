/*
 * Shows a technical support screen: it builds a log text from an intro string, the installed app
 * version and the SupportLog lines, and lets the user copy it, clear it, scroll to its end or send
 * it as an attached file. The email button starts disabled and only the copy button enables it.
 * Contact details for the current server's company come from KeyValuePrefs and SQLServer. A
 * non-empty company email is kept in emailAddr as the send recipient. The contact block is hidden
 * when there is no server, no record, no contact field or a database error.
 */
package com.dormerex.cyberaccess.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.CawData;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;
import com.dormerex.cyberaccess.data_classes.SQLServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

public class TechSupportActivity extends AppCompatActivity
{
	/**
	 * Recipient for the send intent; it stays empty unless onCreate finds a company email, and the
	 * click handler falls back to a fixed address while it is empty.
	 */
	private String emailAddr = "";
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{

		EdgeToEdge.enable(this);
		MainActivity.setLightDarkTheme(this);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tech_activity );
		
		MainActivity.setBackgroundColors(getWindow(), this);
		
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
		}
		final Button emailBtn = findViewById(R.id.btnEmail);
		// Disabled until the copy button is pressed; clearing the log does not disable it again.
		emailBtn.setEnabled(false);
		emailBtn.setOnClickListener( (v)-> {
				TextView lbl = findViewById(R.id.lblData);
				KeyValuePrefs prefs = new KeyValuePrefs(v.getContext());
				byte[] bytes = lbl.getText().toString().getBytes();
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				final Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
				try { 
					// The file sits in the app's private files directory, and
					// Files.newOutputStream truncates it on each send, so it holds only the latest
					// text.
					File output = getFileStreamPath("cyber-access-tech-support-log.txt");
					OutputStream stream = Files.newOutputStream(output.toPath());
					stream.write( bytes );
					stream.close();
					// Other apps cannot read the private file path, so the file is shared as a
					// content URI; the authority string must match the FileProvider declared for
					// the app.
					Uri uri = FileProvider.getUriForFile(this, "com.dormerex.cyberaccess", output );
					sendIntent.putExtra(Intent.EXTRA_STREAM, uri );
					mailIntent.setData(Uri.parse("mailto:"));
					if (emailAddr.equals("")) {
						emailAddr = "support@vendor.example";
					}
					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailAddr });
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Cyber Access Technical Support Log");
					sendIntent.putExtra(Intent.EXTRA_TEXT, "Cyber Access technical support log for "+prefs.getCommunicatorSerial());
					sendIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// The mailto selector limits the choice to email apps, while the ACTION_SEND
					// intent still carries the attachment and the extras.
					sendIntent.setSelector( mailIntent );

					Intent shareIntent = Intent.createChooser(sendIntent, "Cyber Access Tech Support Log ");
					// Each activity that can handle the chooser is granted read and write access
					// to the URI, on top of the read flag set on the intent itself.
					List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
					for (ResolveInfo resolveInfo : resInfoList) {
						String packageName = resolveInfo.activityInfo.packageName;
						grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					startActivity(shareIntent);
				} catch(IOException e) {
					SupportLog.log(e);
				}
		});
		final Button copyBtn = findViewById(R.id.btnCopy);
		copyBtn.setOnClickListener( (v)-> {
			emailBtn.setEnabled(true);
			TextView lbl = findViewById(R.id.lblData);
			ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			ClipData data = ClipData.newPlainText("Cyber Access Support", lbl.getText() );
			clipboardManager.setPrimaryClip(data);
			}
		);
		final Button clearBtn = findViewById(R.id.btnClear);
		clearBtn.setOnClickListener( (v)-> {
			// Clears the stored log as well as the visible text, so a later send attaches an empty
			// file.
			SupportLog.clear();
			TextView lbl = findViewById(R.id.lblData);
			lbl.setText("");
			} 
		);
		// The initial capacity of 128K characters avoids regrowth for a long log;
		// SupportLog.getLines appends into this builder after the intro and version lines.
		StringBuilder data = new StringBuilder(128*1024);
		data.append( I18N._T(R.string.if_you_are_having_trouble_contact_tech_support) );
		// Stays "?" when the package lookup fails, so the version line is still written.
		String version = "?";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo info = pm.getPackageInfo("com.dormerex.cyberaccess", 0);
			version = info.versionName;
		}
		catch(PackageManager.NameNotFoundException e) {
			SupportLog.log(e.toString());
		}
		data.append( I18N._T(R.string.tech_support_app_name_and_version, version ) );
		SupportLog.getLines( data );
		
		TextView lbl = findViewById(R.id.lblData);
		lbl.setText( data.toString());
		
		KeyValuePrefs prefs = new KeyValuePrefs(this);
		ServerData serverData = prefs.getCurrentServer( this );
		if ( serverData != null )
		{
			try( SQLServer sql = new SQLServer(this) ) {
				CawData caw = sql.getServer(serverData.address, serverData.accountName, serverData.issuedName, this );
				if ( caw!=null )
				{
					String compName = caw.companyName != null ? caw.companyName : "";
					String compLink = caw.companyLink != null ? caw.companyLink : "";
					String compEmail = caw.companyEmail != null ? caw.companyEmail : "";
					String phoneStr = caw.companyPhone != null ? caw.companyPhone : "";

					// The contact block shows when at least one of name, email or phone is
					// present; a link alone does not make it show.
					if ( compName.equals("") && compEmail.equals("") && phoneStr.equals("") ) {
						hideContactInfo();
					} else {
						findViewById(R.id.lblCompInfo).setVisibility(View.VISIBLE);
						TextView nameLabel = findViewById(R.id.lblCompName);
						if (!compName.equals("")) {
							nameLabel.setVisibility(View.VISIBLE);
							if (compLink.equals("")) {
								nameLabel.setText(compName);
							} else {
								// The name becomes an HTML anchor to the link, and
								// LinkMovementMethod makes it tappable.
								String html = "<a href='" + compLink + "'> " + compName + " </a>";
								nameLabel.setMovementMethod(LinkMovementMethod.getInstance());
								nameLabel.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
							}
						} else {
							nameLabel.setVisibility(View.GONE);
						}
						TextView emailLabel = findViewById(R.id.lblCompEmail);
						if (!compEmail.equals("")) {
							emailLabel.setVisibility(View.VISIBLE);
							emailLabel.setText(compEmail);
							// Replaces the fallback recipient used by the email button.
							emailAddr = compEmail;
						} else {
							emailLabel.setVisibility(View.GONE);
						}
						TextView phoneView = findViewById(R.id.lblCompPhone);
						if (!phoneStr.equals("")) {
							phoneView.setVisibility(View.VISIBLE);
							phoneView.setText(phoneStr);
						} else {
							phoneView.setVisibility(View.GONE);
						}
					}
				} else {
					hideContactInfo();
				}
			} catch (SQLiteException e) {
				SupportLog.log("Could not get CAW Server: " + e.getMessage());
				hideContactInfo();
			}
		} else {
			hideContactInfo();
		}

		ImageButton fullScroll = findViewById(R.id.full_scroll_btn);
		fullScroll.setOnClickListener((click) -> {
			ScrollView scrollView = findViewById(R.id.tech_support_scroll);
			// Posting runs the scroll after the view's pending messages, so it uses the laid-out
			// content height.
			scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
		});
	}
	/**
	 * Hides the heading and all three contact fields, for the no-server, no-record, empty-contact
	 * and database-error cases.
	 */
	private void hideContactInfo() {
		findViewById(R.id.lblCompInfo).setVisibility(View.GONE);
		findViewById(R.id.lblCompName).setVisibility(View.GONE);
		findViewById(R.id.lblCompPhone).setVisibility(View.GONE);
		findViewById(R.id.lblCompEmail).setVisibility(View.GONE);
	}
}
