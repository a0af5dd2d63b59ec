/*
 * Hosts a web-based user interface inside an activity and bridges it to native features: a side
 * menu, a list of matches, login through the Facebook SDK session, in-app billing, image picking
 * and upload, and location. Page scripts call JSHandler, whose methods post work to the UI thread,
 * switch pages, move the drawers or store user data in private shared preferences. Native code
 * answers by loading javascript: URLs such as window.setUser or window.fbLogin into the web view.
 * Gallery, purchase and login screens all report back through onActivityResult, told apart by
 * request code. Layouts may omit the menu, the match list or the web view, and each is wired only
 * when found.
 */
package com.ixbezo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.Session;
import com.facebook.SessionState;
import com.ixbezo.interfaces.PostProcessor;
import com.ixbezo.services.WebService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled") 

public class BaseActivity extends Activity {

	/**
	 * Request codes for startActivityForResult: onActivityResult sends 0 to the image upload, 1001
	 * to purchase handling and every other code to the login session.
	 */
	public static int RESULT_FROM_GALLERY=0;
	public static int RESULT_FROM_PURCHASE=1001;

	protected DrawerLayout drawer;
	protected WebView wv;
	protected JSHandler jsHandler;
	/**
	 * Alias for this, so anonymous listeners and inner classes can pass the activity as a Context.
	 */
	protected Activity app=this;
	protected Session fbSession;
	protected GPSTracker gps;
	protected View leftDrawer;
	protected ListView matches;
	protected MatchesAdapter matchesAdapter;
	
	/**
	 * One-shot parameters for the next page load. profile_edit stores them, and onPageFinished
	 * hands them to window.sendParams and then resets them, so a later page never receives them
	 * again.
	 */
	protected String params="";
	
	/**
	 * Billing binder, set when the connection comes up and cleared on disconnect; payScreen does
	 * nothing while it is null.
	 */
	IInAppBillingService mService;
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		
		// Setup runs once per instance: after the first pass drawer is normally set, so a repeated
		// call skips re-binding billing and re-registering listeners.
		if (drawer==null) {
			
			super.onCreate(savedInstanceState);
	        
			drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
	        
	        jsHandler=new JSHandler();
	        
	        leftDrawer=findViewById(R.id.left_drawer);
	        
	        // The menu buttons exist only when the layout has the left drawer; without it,
	        // callIntent for home and profile_edit starts HomeActivity instead of loading a page.
	        if (leftDrawer!=null) {

		        findViewById(R.id.menuHome).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jsHandler.callIntent("home");
					}
				});
		
		        findViewById(R.id.menuMatches).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jsHandler.callIntent("matches");
					}
				});
		
		        findViewById(R.id.menuProfile).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jsHandler.callIntent("profile_edit");
					}
				});
		
		        findViewById(R.id.menuRadar).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jsHandler.callIntent("radar");
					}
				});
		
		        findViewById(R.id.menuInbox).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jsHandler.callIntent("inbox");
					}
				});
		
		        findViewById(R.id.fbButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jsHandler.fbLogin();
					}
				});
	        
	        }
	        
	        matches=(ListView)findViewById(R.id.matches);
	        
	        if (matches!=null) {

	        	// The adapter starts empty; clearMatches later seeds it with a placeholder entry
	        	// that has an empty id.
	        	matchesAdapter=new MatchesAdapter(app,R.id.matches,new ArrayList<Match>());
	        	
        		matches.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						Match mi=matchesAdapter.getItem(position);
						
						// Placeholder rows have an empty id and open nothing. For a match with id
						// 42 the parameter string is {"id":42}, passed unchanged to ChatActivity
						// as the id extra.
						if (!mi.id.equals("")) {
					    	jsHandler.callIntent("mailbox", "{\"id\":"+mi.id+"}");							
						}
					}
				});
	        	        	
	        	matches.setAdapter(matchesAdapter);
	        }
	        
	        wv=(WebView)findViewById(R.id.mainWeb);
	        
	        if (wv!=null) {

		        wv.setWebChromeClient(new MyWebChromeClient());
	
		        wv.getSettings().setJavaScriptEnabled(true);
		        wv.getSettings().setGeolocationEnabled(true);
		        wv.getSettings().setGeolocationDatabasePath(this.getFilesDir().getAbsolutePath());
		        
	    		// Universal access from file URLs exists only from API 16 on; it lets the asset
	    		// pages read content from other origins.
	    		if (android.os.Build.VERSION.SDK_INT>=16) {
	    			wv.getSettings().setAllowUniversalAccessFromFileURLs(true);
    			}

		        wv.setWebViewClient(new WebViewClient() {
			         @Override
			         public void onPageFinished(WebView view, String url) {

				        String setParams="";
				        
				        // Pending parameters are consumed by the first page that finishes loading
				        // after they were set.
				        if (params!=null && params.length()>0) {
				        	setParams="window.sendParams("+jsString(params)+");";
				        	params="";				         	
				        }


			        // Runs after every page load: adds the android class to the #frame element
			        // through jQuery's $ and, if parameters were pending, appends the sendParams
			        // call to the same script.
			        wv.loadUrl("javascript:$('#frame').addClass('android');"+setParams);
			         
			         super.onPageFinished(view, url);
			         }
		        }); 
		
		        // Exposes jsHandler to page scripts as the global WebView object; on API 17 and
		        // later only methods with the JavascriptInterface annotation are callable.
		        wv.addJavascriptInterface(jsHandler, "WebView");
	        }
	        
	        CookieManager.getInstance().setAcceptCookie(true);

	        gps=new GPSTracker(app);
	        
	        // Binding is asynchronous, so mService stays null until mServiceConn receives the
	        // binder.
	        bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);

	        // Fills the menu header and the Facebook button from stored preferences, so a
	        // returning user sees their login and image at once.
	        updateUserInfo();
	        updateFbInfo();
	        
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	    // Unbinds only when the binder arrived; mService is null both before connection and after
	    // a disconnect.
	    if (mService != null) {
	    	unbindService(mServiceConn);
	    }
	}
	
	@Override
	public void onBackPressed() {
		
	    // Back first walks the web view history and leaves the activity only when no earlier page
	    // is left.
	    if (wv.canGoBack()) {
	        wv.goBack();
	    } else {
	        super.onBackPressed();
	    }
	    
	}
	
	protected static String htmlFile(String name) {
		return "file:///android_asset/www/"+name+".htm";
	}

	private static String jsString(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}
	
	protected void logout() {

		// Closes both the active session and the one restored from cache, dropping their tokens;
		// any failure here, such as no cached session, is ignored so the local sign-out always
		// goes on.
		try {
			
			fbSession=Session.getActiveSession();
			if (fbSession!=null) fbSession.closeAndClearTokenInformation();
			fbSession=Session.openActiveSessionFromCache(this);
			fbSession.closeAndClearTokenInformation();
			Session.setActiveSession(null);
			fbSession=null;
			
		} catch (Exception e) {
		}
		
		// Clearing the whole preferences file removes the user object, credentials, login, image
		// and the fbConnected flag together.
		SharedPreferences.Editor pref=getSharedPreferences("ixbezo.com",MODE_PRIVATE).edit();
		pref.clear();
		pref.apply();
		updateUserInfo();
		
		// Restarts at MainActivity and closes this activity, so back cannot return to the
		// signed-in page.
		startActivity(new Intent(app, MainActivity.class));
		finish();
		
	}
	
	ServiceConnection mServiceConn = new ServiceConnection() {
		   @Override
		   public void onServiceDisconnected(ComponentName name) {
		       mService = null;
		   }

		   @Override
		   public void onServiceConnected(ComponentName name, 
		      IBinder service) {
		       mService = IInAppBillingService.Stub.asInterface(service);
		   }
		};

	/**
	 * Bridge object whose methods page scripts call. Script calls arrive on a background thread,
	 * so methods that touch views or the web view post a Runnable to the UI thread.
	 */
	protected class JSHandler {
		
		@android.webkit.JavascriptInterface
		public void callIntent(final String iName,final String _params) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					// The match list is detached from the drawer after every navigation except
					// home with a menu and mailbox; home adds it back, so it shows only beside the
					// home page.
					boolean removeMatches=true;
					
					if (iName.equals("home")) {
						
				        // Without a left drawer this activity cannot show the home page, so it
				        // hands over to HomeActivity and closes itself.
				        if (leftDrawer==null) {
				        	startActivity(new Intent(app, HomeActivity.class));
				        	app.finish();
				        } else {
				        	wv.loadUrl(htmlFile("home"));
				        	removeMatches=false;
				        	if (matches!=null)
					        	try {
					        	drawer.addView(matches);
					        	}
								catch (Exception e) {}
				        	toggleMenuForce(false);
				        }
						
					} else 
					if (iName.equals("matches")) {
						
						wv.loadUrl(htmlFile("matches"));
						toggleMenuForce(false);
						
					} else
						if (iName.equals("profile_edit")) {
							
					        // Forwards the page name and parameters to HomeActivity as extras for
					        // it to show profile_edit itself.
					        if (leftDrawer==null) {

					        	startActivity(new Intent(app, HomeActivity.class)
					        		.putExtra("callIntent", iName)
					        		.putExtra("params", _params));
					        	
					        	app.finish();
					        } else {
								// Stored for onPageFinished, which passes them to
								// window.sendParams once the page has loaded.
								params=_params;
								wv.loadUrl(htmlFile("profile_edit"));
								toggleMenuForce(false);
					        }
							
					} else
					if (iName.equals("radar")) {
						wv.loadUrl(htmlFile("radar"));
						toggleMenuForce(false);
					} else
					if (iName.equals("settings")) {
						wv.loadUrl(htmlFile("settings"));
						toggleMenuForce(false);
					} else					
					if (iName.equals("inbox")) {
						wv.loadUrl(htmlFile("inbox"));
						toggleMenuForce(false);
					} else
					if (iName.equals("mailbox")) {
						removeMatches=false;
				  	    Intent chat = new Intent(app, ChatActivity.class);
				  	  	// _params is the JSON text built by the match click listener, such as
				  	  	// {"id":42}.
				  	  	chat.putExtra("id", _params);
				  	    startActivity(chat);
					} else
					if (iName.equals("logout")) {
						logout();
						jsHandler.callIntent("chat");
					} 
					
					// Unknown intent names change nothing except removing the match list.
					if (removeMatches && matches!=null)
					drawer.removeView(matches);
					
				}
			});
			
		}

		@android.webkit.JavascriptInterface
		public void callIntent(final String iName) {
			// Same as callIntent with null parameters; profile_edit then sends nothing to the
			// page.
			callIntent(iName, null);
		}

		@android.webkit.JavascriptInterface
		public void disallowSwipe() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Locks every drawer closed, so swipes no longer open them until allowSwipe
					// unlocks them.
					drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void allowSwipe() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void goBack() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					app.onBackPressed();
				}
			});
		}
		
		@android.webkit.JavascriptInterface
		public void toggleMenuForce(final boolean open) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Has no effect on layouts without the menu drawer.
					if (leftDrawer!=null) {
						if (open)
							drawer.openDrawer(leftDrawer);
						else
							drawer.closeDrawer(leftDrawer);
						}
				}
			});
		}
		
		@android.webkit.JavascriptInterface
		public void toggleMenu() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Reads the current drawer state on the UI thread, then flips it through
					// toggleMenuForce, which posts once more.
					if (leftDrawer!=null)
					toggleMenuForce(!drawer.isDrawerOpen(leftDrawer));
				}
			});
		}

		@android.webkit.JavascriptInterface
		public void toggleMatchMenuForce(final boolean open) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The match list is also a drawer child, so it slides open and closed like the
					// menu.
					if (matches!=null) {
						if (open)
							drawer.openDrawer(matches);
						else
							drawer.closeDrawer(matches);
						}
				}
			});
		}
		
		@android.webkit.JavascriptInterface
		public void toggleMatchMenu() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (matches!=null)
					toggleMatchMenuForce(!drawer.isDrawerOpen(matches));
				}
			});
		}
		
		@android.webkit.JavascriptInterface
		public void clearMatches() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Leaves one placeholder entry with an empty id so the list shows its empty
					// layout; the first real match added replaces it.
					matchesAdapter.clear();
					addMatch("", "", "", "");
				}
			});			
		}
		
		@android.webkit.JavascriptInterface
		public void addMatch(final String id,final String nick,final String text,final String image) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The adapter's add drops the placeholder when the first match with a
					// non-empty id arrives.
					matchesAdapter.add(new Match(id, nick, text, image));
					matchesAdapter.notifyDataSetChanged();
				}
			});			
		}
		
		@android.webkit.JavascriptInterface
		public void fbLogin() {
			
		    // Stops on errors unless their message contains "user", on a missing or unopened
		    // session, and on any state other than OPENED_TOKEN_UPDATED; otherwise it reports the
		    // session's access token through fbLoginComplete.
		    Session.StatusCallback fbCallback=new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					
					if (exception!=null&&!exception.getMessage().contains("user"))
						return;
					
					if (session == null)
						return;
					
					if (!session.isOpened())
						return;

					if (state!=SessionState.OPENED_TOKEN_UPDATED)
						return;
					
					fbSession=session;
					
					if (session.isOpened() && state == SessionState.OPENED 
						&& !session.getPermissions().contains("publish_actions")) {

					fbSession=session;

					String PERMISSION_ARRAY_PUBLISH[] = {"publish_actions"}; 
				     List<String> permissionList = Arrays.asList(PERMISSION_ARRAY_PUBLISH); 
				     session.requestNewPublishPermissions(new Session.NewPermissionsRequest(app, permissionList));
					
				    } else {

					String token=session.getAccessToken();
					fbLoginComplete(token);

				    }
				}
			};

			// A cached session that already has a token and publish_actions finishes the login at
			// once without any dialog; any other cached session is closed and a new one is built.
			fbSession=Session.openActiveSessionFromCache(app);
			
			if (fbSession!=null) {
			     String token=fbSession.getAccessToken();
			     List<String> perms = fbSession.getPermissions();
				 if (token.length()>0 && perms.contains("publish_actions")) {
					fbLoginComplete(token);
					return;
			     } else {
			    	 fbSession.close(); fbSession=null;
			     }
			}
			
			fbSession=new Session.Builder(app)
				.setApplicationId("YOUR_FACEBOOK_APP_ID")
				.build();

			Session.setActiveSession(fbSession);
			
		    // A session built already opened or closed is reopened through the active-session
		    // helpers with the callback; a fresh one opens for read with email, birthday, hometown
		    // and photos permissions.
		    if (fbSession.isOpened() || fbSession.isClosed()) {

		    	Session.openActiveSessionFromCache(app).addCallback(fbCallback);
		        Session.openActiveSession(app, true, fbCallback);
		        
		    } else {

		    	fbSession.openForRead(new Session.OpenRequest(app).setCallback(fbCallback)
		    			.setPermissions(Arrays.asList("email", "user_birthday", "user_hometown", "user_photos")));
		    }
		}
		
		@android.webkit.JavascriptInterface
		public void nativeAlert(String msg) {
			// Native dialog for page messages; the Ok button only dismisses it.
			new	AlertDialog.Builder(app).setMessage(msg).setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        })
			.show();
		}
		
		@android.webkit.JavascriptInterface
		public void sendMatches() {
			
		}
		
		@android.webkit.JavascriptInterface
		public void saveUserObject(String obj, String creds, String is_signup, String login, String img) {
			
			// commit writes synchronously, so the data is stored before the posted navigation
			// runs.
			SharedPreferences.Editor pref=getSharedPreferences("ixbezo.com",MODE_PRIVATE).edit();
			pref.putString("user", obj);
			pref.putString("creds", creds);
			pref.putString("userLogin", login);
			pref.putString("userImage", img);
			pref.commit();
			
			// is_signup must be the string "1" to open profile_edit with "signup" as parameters;
			// any other value goes home.
			if (is_signup.equals("1")) {
				jsHandler.callIntent("profile_edit","signup");
			} else {
				jsHandler.callIntent("home");
			}

			// Refreshes the menu header with the new login and image.
			updateUserInfo();
			
		}

		@android.webkit.JavascriptInterface
		public void updateUser(String obj) {
			
			SharedPreferences.Editor pref=getSharedPreferences("ixbezo.com",MODE_PRIVATE).edit();
			pref.putString("user", obj);
			pref.commit();
			
			updateUserInfo();
			
		}
		
		@android.webkit.JavascriptInterface
		public void loadUserObject() {
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SharedPreferences pref=getSharedPreferences("ixbezo.com",MODE_PRIVATE);
					// Sends the stored user JSON text, or an empty string when none was saved, as
					// a string literal to decodeJSON on the page.
					wv.loadUrl("javascript:window.setUser(decodeJSON("+jsString(pref.getString("user", ""))+"), true);");
				}
			});
			
		}

		@android.webkit.JavascriptInterface
		public void loadCredentials() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SharedPreferences pref=getSharedPreferences("ixbezo.com",MODE_PRIVATE);
					// Sends the stored credentials to window.autoLogin; after logout the
					// preferences are cleared, so this passes an empty string.
					wv.loadUrl("javascript:window.autoLogin(decodeJSON("+jsString(pref.getString("creds", ""))+"));");
				}
			});
		}
		
		
		@android.webkit.JavascriptInterface
		public void payScreen() {
	           try {
	    	       // Billing not yet bound: the request is dropped silently.
	    	       if (mService==null) return;
	    	       // Asks billing API version 3 for a subscription buy intent for the SKU knf1
	    	       // with an empty developer payload; any RESPONSE_CODE other than 0 aborts.
	    	       Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
	    	          "knf1", "subs",
	    	          "");
	    	       if (buyIntentBundle.getInt("RESPONSE_CODE")!=0) return;
	    	       PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	    	       // The purchase screen's result returns to onActivityResult under
	    	       // RESULT_FROM_PURCHASE.
	    	       startIntentSenderForResult(pendingIntent.getIntentSender(),RESULT_FROM_PURCHASE, new Intent(),
	    	    		   0, 0, 0);

	    	    } catch (RemoteException e) {
	    			e.printStackTrace();
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
		}
		

		@android.webkit.JavascriptInterface @SuppressLint("InlinedApi")
		public void addImage() {
			
			// Opens the gallery picker; the chosen image comes back to onActivityResult under
			// RESULT_FROM_GALLERY.
			Intent i = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		    // EXTRA_LOCAL_ONLY exists from Honeycomb on and limits the pick to images already on
		    // the device.
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		    }			
		    
		    startActivityForResult(i,RESULT_FROM_GALLERY);
		}

		@android.webkit.JavascriptInterface
		public void finish() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Qualified with BaseActivity.this because a bare finish() here would resolve
					// to this bridge method and post itself again instead of closing the activity.
					BaseActivity.this.finish();
				}
			});
		}
		
		@android.webkit.JavascriptInterface 
		public void getLocation(String params) {
			// params is inserted verbatim into the showRadar call, so the page must pass a valid
			// JavaScript expression, such as an object literal, not plain text.
			gps.getLocation(params);
		}
		
	}
	
	/**
	 * Replaces the web view's script dialogs with native ones and answers geolocation prompts.
	 */
	private class MyWebChromeClient extends WebChromeClient {
	  
	      @Override
	      public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
	
	          // Returning true tells the web view the dialog is handled; it is not cancelable, so
	          // the script waits until Ok confirms the result.
	          new AlertDialog.Builder(app).setMessage(message)
	                  .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {result.confirm();}
	                  }).setCancelable(false).create().show();
	          return true;
	      }
	
	      @Override
	      public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
	
	          // Ok confirms and Cancel cancels, which the page sees as true or false from
	          // confirm(); back cannot dismiss the dialog, so the result is always answered.
	          new AlertDialog.Builder(app).setMessage(message)
	                  .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { result.confirm();}
	                  })
                    .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { result.cancel(); }
                    }).setCancelable(false).create().show();
	
	          return true;
	      }
	      
	      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
	    	      // Grants location to every origin without asking; false means the grant is not
	    	      // remembered, so this runs for each prompt.
	    	      callback.invoke(origin, true, false);
	    	}  
	      
	      public void onGeolocationPermissionsHidePrompt() {
	         super.onGeolocationPermissionsHidePrompt();
	      }

	}

	/**
	 * Moves login one permission step forward per call: read permissions first, then
	 * publish_actions, and once both are present it passes the token to fbLoginComplete. It runs
	 * again after each permission screen returns through onActivityResult.
	 */
	public void fbEnsurePermissions() {
		
		// With no open session the list stays empty, so the read permission request is made.
		List<String> perms=Arrays.asList(new String[]{});
		
		if (fbSession!=null && fbSession.isOpened()) {
			perms=fbSession.getPermissions();
		}
		
	    if (!perms.contains("email")) {
	    	
	        Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this, Arrays.asList(
	        		"email", "user_birthday", "user_hometown", "user_photos"));
	        
	        fbSession.requestNewReadPermissions(request);
	        
	    } else
	    if (!perms.contains("publish_actions")) {

        Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this,Arrays.asList("publish_actions"));
        fbSession.requestNewPublishPermissions(request);
        
	    } else {
	    	
	    	String token=fbSession.getAccessToken();
	    	fbLoginComplete(token);
			return;
	    }
		
	}
	
	/**
	 * Closes the session, records in preferences that the account is linked, refreshes the button,
	 * then hands the token to window.fbLogin as a string literal; it runs on the UI thread because
	 * it touches views and the web view.
	 */
	public void fbLoginComplete(final String accessToken) {
		
		runOnUiThread(new Runnable() {
			@Override		
			public void run() {
				
				fbSession.close();
				
				SharedPreferences.Editor pref=getSharedPreferences("ixbezo.com",MODE_PRIVATE).edit();
				pref.putBoolean("fbConnected", true);
				pref.apply();
		        updateFbInfo();
				
				wv.loadUrl("javascript:window.fbLogin("+jsString(accessToken)+")");
			}
		});
	}
	
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		
		if (requestCode == RESULT_FROM_GALLERY) {
			try {

			     ContentResolver cr=getContentResolver();
			     // Looks up the picked image's file path through the MediaStore DATA column of the
			     // returned content URI, reading only the first row.
			     String[] projection={ MediaStore.Images.Media.DATA };
			     Cursor cur=cr.query(data.getData(), projection, null, null, null);
                 
                 if (cur!=null) {
                	int columnIndex = cur.getColumnIndex(projection[0]);
                    cur.moveToFirst();
                    String filePath = cur.getString(columnIndex);
                    final File selected=new File(filePath);
                    
                	// Shows the page's loader before the upload starts; cbImageUpload is called
                	// when WebService reports completion.
                	runOnUiThread(new Runnable() {
						@Override		
						public void run() {
							wv.loadUrl("javascript:LOADER.show();");
						}
					});

                	// The upload runs off the UI thread; its PostProcessor callback posts back to
                	// the UI thread before touching the web view.
                	new AsyncTask() {
						@Override
						protected Object doInBackground(Object... params) {
							
	                    	WebService.getInstance().uploadImage(selected,new PostProcessor() {
	    						
	    						@Override
	    						public void process() {
	    							
	    				        	runOnUiThread(new Runnable() {
										@Override		
										public void run() {
											wv.loadUrl("javascript:cbImageUpload();");
										}
									});
	    							
	    						}
	    					});
	    		                 
							return null;
							
						}
					}.execute();
                     
                    // The cursor can close before the upload runs, since the task holds only the
                    // File built from the path.
                    cur.close(); 
                 }
                 
              } catch (Exception e1) {
					// Any failure, such as a cancelled pick with no data, is printed and the page
					// gets no callback.
					e1.printStackTrace();
			  }

		} else 
		if (requestCode == RESULT_FROM_PURCHASE) {
			
		    final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		    final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// Only successful purchases are reported; the raw purchase JSON and its signature go
			// unchanged to WebService.
			if (resultCode == RESULT_OK){

				try {
					
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					
					WebService.getInstance().sendPaymentResult(dataSignature,purchaseData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			} 
			
		} else {
   		    // Other request codes go to the login session so it can finish its login or permission
   		    // screen, then fbEnsurePermissions takes the next step; errors there, including no
   		    // session, are ignored.
   		    super.onActivityResult(requestCode, resultCode, data);
		    
		    fbSession.onActivityResult(this, requestCode, resultCode, data);

		    try {
			    fbSession=Session.getActiveSession();
			    fbEnsurePermissions();
		    } catch (Exception e) {
			}
		}
	}
	
	/**
	 * Can be called from the script thread through saveUserObject and updateUser, hence the post
	 * to the UI thread. Missing views are skipped, and an empty stored image leaves the image view
	 * as it is.
	 */
	protected void updateUserInfo() {
		
		runOnUiThread(new Runnable() {
			@Override		
			public void run() {

				SharedPreferences pref=getSharedPreferences("ixbezo.com",MODE_PRIVATE);
				String userLogin=pref.getString("userLogin", "");
				String userImage=pref.getString("userImage", "");
				
				ImageView img=(ImageView)findViewById(R.id.userImage);
				TextView login=(TextView)findViewById(R.id.userLogin);
				
				if (img!=null && userImage.length()>0) {
					ImageLoader.loadImage(userImage, img, app);
				}
				
				if (login!=null) {
					login.setText(userLogin);
				}
			}
		});
		
	}
	
	protected void updateFbInfo() {
		
		runOnUiThread(new Runnable() {
			@Override		
			public void run() {

				// Hint and button show only while no account is linked; both hide once
				// fbLoginComplete sets fbConnected.
				boolean fbConnected=getSharedPreferences("ixbezo.com",MODE_PRIVATE).getBoolean("fbConnected", false);
	
				ImageView fbBtn=(ImageView)findViewById(R.id.fbButton);
				TextView fbHint=(TextView)findViewById(R.id.fbHint);
				
				if (fbHint!=null && fbBtn!=null) {
					fbHint.setVisibility(fbConnected?View.GONE:View.VISIBLE);
					fbBtn.setVisibility(!fbConnected?View.VISIBLE:View.GONE);
				}
			}
		});
	}

	/**
	 * Location listener created directly by the activity, not started as a service; getLocation
	 * reads a fix and hands it to the page's radar, while onLocationChanged keeps the latest fix
	 * for later calls.
	 */
	public class GPSTracker extends Service implements LocationListener {
 
	    private final Context mContext;
	    boolean isGPSEnabled = false;
	 
	    boolean isNetworkEnabled = false;
	 
	    boolean canGetLocation = false;
	 
	    Location location; 
	    double latitude;
	    double longitude;
	    
	    /**
	     * Updates need at least 10 meters of movement; MIN_TIME_BW_UPDATES is 1000*60*1 = 60000
	     * ms, one minute between updates.
	     */
	    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; 
	 
	    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; 
	    protected LocationManager locationManager;
	    public GPSTracker(Context context) {
	        this.mContext = context;
	    }
	    
	    public Location getLocation(final String params) {
	        try {
	            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
	 
	            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	 
	            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	 
	            // With no provider enabled nothing is sent to the page and the held location,
	            // possibly null, is returned.
	            if (isGPSEnabled || isNetworkEnabled) {
	                this.canGetLocation = true;
	                
	                // GPS is preferred and network is used only when GPS is off. With GPS, updates
	                // are registered only while no fix is held yet, and the last known fix seeds
	                // the coordinates.
	                if (isGPSEnabled) {
	                    if (location == null) {
	                        locationManager.requestLocationUpdates(
	                                LocationManager.GPS_PROVIDER,
	                                MIN_TIME_BW_UPDATES,
	                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
	                        if (locationManager != null) {
	                            location = locationManager
	                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
	                            if (location != null) {
	                                latitude = location.getLatitude();
	                                longitude = location.getLongitude();
	                            }
	                        }
	                    }
	                } else if (isNetworkEnabled) {
	                    locationManager.requestLocationUpdates(
	                            LocationManager.NETWORK_PROVIDER,
	                            MIN_TIME_BW_UPDATES,
	                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
	                    if (locationManager != null) {
	                        location = locationManager
	                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	                        if (location != null) {
	                            latitude = location.getLatitude();
	                            longitude = location.getLongitude();
	                        }
	                    }
	                }
	                
	                // Coordinates stay 0.0 until a fix arrives, and longitude comes first: a fix
	                // at latitude 48.1, longitude 11.5 yields showRadar(11.5, 48.1, params).
	                final String radar="javascript:window.showRadar("+longitude+", "+latitude+", "+params+");";
	                
	    			runOnUiThread(new Runnable() {
	    				@Override
	    				public void run() {
	    					wv.loadUrl(radar);
	    				}
	    			});
	                
	            }
	 
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	 
	        return location;
	    }
	    
	    @Override
	    public IBinder onBind(Intent arg0) {
	        return null;
	    }

		@Override
		public void onLocationChanged(Location location) {
			// Each update replaces the held fix, so the next getLocation reports it.
			this.location = location;
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
	}

	private class MatchesAdapter extends ArrayAdapter<Match> {

		/**
		 * The list handed to the super constructor; getView reads entries from it by position.
		 */
		private ArrayList<Match> items;
		/**
		 * True while the list holds nothing or only the placeholder; set false by the first match
		 * with a non-empty id.
		 */
		private boolean isEmpty=true;

		public MatchesAdapter(final Context _context,int textViewResourceId, ArrayList<Match> items) {
            super(_context, textViewResourceId, items);
            this.items = items;
		}

		@Override
		public void add(Match object) {

			// Trace: clearMatches leaves [placeholder] with isEmpty true; adding match 5 clears it
			// and sets isEmpty false, giving [5]; adding 7 gives [5, 7]. An empty-id entry added
			// afterwards is simply appended.
			if (isEmpty && !object.id.equals("")) {
				super.clear();
				isEmpty=false;
			}
			
			super.add(object);
		}
   
        @Override
        public void clear() {
        	isEmpty=true;
            super.clear();
        }
        
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
				View item;

				Match mi = items.get(position);

				// An empty id selects the empty-list layout instead of a match row.
				if (mi.id.equals("")) {

					item = app.getLayoutInflater().inflate(R.layout.home_match_empty, matches, false);
				
				} else {

					// Each call inflates a new row and fills nickname, text and image from the
					// entry.
					item = app.getLayoutInflater().inflate(R.layout.home_match_item, matches, false);

					((TextView) item.findViewById(R.id.nickname)).setText(mi.login);
					((TextView) item.findViewById(R.id.text)).setText(mi.txt);

					ImageLoader.loadImage(mi.img,item.findViewById(R.id.image), app);
				}
            	
		        return item;
            }
        
	}

	/**
	 * One entry of the match list; an empty id marks the placeholder row.
	 */
	private class Match {
		
		private String id;
		private String txt;
		private String login;
		private String img;
		
		public Match(String _id,String _login,String _txt,String _img) {
			id=_id;
			login=_login;
			txt=_txt;
			img=_img;
		}
	}

}
