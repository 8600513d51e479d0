/*
 * Cordova plugin whose execute method maps each action string from the webview onto native work:
 * starting, stopping and querying location tracking, checking GPS and mock-location state, storing
 * credentials and choosing the language of display texts, bringing the app forward, and setting
 * window, hardware-acceleration and service keep-alive options. Most actions work on the calling
 * thread and reply success before returning. WatchPositionResult, and isMockEnabled from API 18,
 * instead hand a task to Cordova's thread pool, which replies later through the callback captured
 * when the task was built. Shared state lives in static fields of LocationTracker, HopinService
 * and HopIN.
 */
package com.nordenor.driver.plugin.pgplugins;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.nordenor.driver.HopIN;
import com.nordenor.driver.HopinService;
import com.nordenor.driver.LocationTracker;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin handling the app's native actions.
 */

public class PhonegapPlugins extends CordovaPlugin {
	
	/**
	 * This is callback send to webview
	 */
	CallbackContext callbackContext;

	/**
	 * Dispatches an action called from the webview.
	 */
	@Override
	public boolean execute(final String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		// Only the latest callback is kept here. The background tasks take it when they are made,
		// so a later call to execute leaves their pending replies with their own callbacks.
		this.callbackContext=callbackContext;
		
		// The single argument is a JSON text of app settings, parsed here; malformed JSON throws
		// JSONException out of execute, which Cordova turns into an error reply.
		if("WatchPositionStart".equals(action)){
			JSONObject appSettings = new JSONObject(args.getString(0)); //Get settings
			
			// The "timeout" setting is a string of whole milliseconds that becomes the tracking
			// interval, e.g. "5000" gives intervalMs 5000; a non-numeric value throws
			// NumberFormatException, which is not caught here.
			LocationTracker.intervalMs=Integer.parseInt(appSettings.getString("timeout"));
			// The provider stays null unless either of the two independent checks below forces
			// "lm": API level exactly 10 (not 10 and below), or account type "t".
			String startProvider = null;
			if(Build.VERSION.SDK_INT==10){
				startProvider = "lm";
			}
            // accountType is read without a null check, so SetMyCredentials, or something else
            // that sets it, must have run before this action.
            if(HopinService.accountType.equals("t"))startProvider = "lm";

            LocationTracker.startLocation(startProvider);
			// Success is sent as soon as tracking is started, not when a first fix arrives;
			// positions are fetched later with WatchPositionResult.
			this.callbackContext.success();
			return true;
		}
		
		if("WatchPositionStop".equals(action)){
			// Stopping takes no argument and replies success once stopLocation returns.
			LocationTracker.stopLocation();
			this.callbackContext.success();
			return true;
		}
		
		if("WatchPositionResult".equals(action)){
			// No reply is sent here: the task captures this call's callback and answers from a
			// pool thread, and when no location exists yet it sends nothing, leaving the call
			// unanswered.
			this.cordova.getThreadPool().execute(new PositionResultTask(this));
			return true;
		}
		
		if("SetMyCredentials".equals(action)){
			
			new StringBuilder().append("plugin ").append("SetMyCredentials ").append(args.getString(0)).append(" ").append(args.getString(1)).append(" ").append(args.getString(2)).toString();
			// Four string arguments are read in fixed order: user name, password, account type and
			// language code; if the fourth is missing, getString throws JSONException after the
			// first three fields are already stored.
			HopinService.userName=args.getString(0);
			HopinService.password=args.getString(1);
			HopinService.accountType=args.getString(2);
			HopinService.language =args.getString(3);
			// The language code picks one set of texts for HopinService's 25 static label fields;
			// every branch assigns all 25, so a later call with another code replaces each text
			// and leaves none from the earlier language. Matching is exact and case-sensitive,
			// e.g. "SK" falls through to the English set.
			if(HopinService.language.equals("sk")){
				HopinService.orderPriceLabel ="Cena objednávky";
				HopinService.bonusLabel="Zľava za príjazd";
				HopinService.surchargeLabel ="Príplatok";
				HopinService.finalPriceLabel ="Finálna cena";
				HopinService.regularCustomerLabel ="Stály zákazník";
				HopinService.infoLabel ="Info";
				HopinService.orderLabel ="OBJEDNÁVKA";
				HopinService.timedOrderLabel ="!ČASOVÁ OBJEDNÁVKA!";
				HopinService.startLabel ="Štart";
				HopinService.destinationLabel ="Cieľ";
				HopinService.noteLabel ="Poznámka";
				HopinService.whenLabel ="Kedy";
				HopinService.yesLabel ="Áno";
				HopinService.noLabel ="Nie";
				HopinService.verifyingOrderText="Overuje sa stav objednávky";
				HopinService.orderNotConfirmedText="Objednávka nebola potvrdená";
				HopinService.appStartingText="Aplikácia ZIPRIDECAB sa štartuje";
				HopinService.connectionErrorText="Chyba pripojenia! Prebieha opakovanie pripojenia";
				HopinService.backgroundModeText="Alikacia je spustena na pozadi";
				HopinService.powerSavingModeText="Aplikácia je spustená v šetriacom režime";
				HopinService.directOrderLabel="Priama objednávka";
                HopinService.queuePositionLabel="Poradie";
                HopinService.groupLabel="Skupina";
                HopinService.nowLabel="Teraz";
                HopinService.todayAtLabel="Dnes o";
			}else if(HopinService.language.equals("cz")){
				HopinService.orderPriceLabel ="Cena objednávky";
				HopinService.bonusLabel="Dotace za příjezd";
				HopinService.surchargeLabel ="Příplatek";
				HopinService.finalPriceLabel ="Finální cena";
				HopinService.regularCustomerLabel ="Stálý zákazník";
				HopinService.infoLabel ="Info";
				HopinService.orderLabel ="OBJEDNÁVKA";
				HopinService.timedOrderLabel ="!ČASOVÁ OBJEDNÁVKA!";
				HopinService.startLabel ="Start";
				HopinService.destinationLabel ="Cíl";
				HopinService.noteLabel ="Poznámka";
				HopinService.whenLabel ="Kdy";
				HopinService.yesLabel ="Ano";
				HopinService.noLabel ="Ne";
				HopinService.verifyingOrderText="Ove\u0159uje sa stav objednávky";
				HopinService.orderNotConfirmedText="Objednávka nebyla potvrzena";
				HopinService.appStartingText="Aplikace ZIPRIDECAB se startuje";
				HopinService.connectionErrorText="Chyba připojení! Probíha opakov\u00e1ni připojení";
				HopinService.backgroundModeText="Aplikace je spuštena v pozadí";
				HopinService.powerSavingModeText="Aplikace je spuštena v úsporném režimu";
				HopinService.directOrderLabel="Přímá objednávka";
                HopinService.queuePositionLabel="Pořadí";
                HopinService.groupLabel="Skupina";
                HopinService.nowLabel="Nyní";
                HopinService.todayAtLabel="Dnes o";
			}else if(HopinService.language.equals("uk")){
                HopinService.orderPriceLabel ="Вартість замовлення";
                HopinService.bonusLabel = "Оплата за подачу";
                HopinService.surchargeLabel ="Надбавка";
                HopinService.finalPriceLabel ="Кінцева ціна";
                HopinService.regularCustomerLabel ="Перевірений клієнт";
                HopinService.infoLabel ="Інфо";
                HopinService.orderLabel ="Замовлення";
                HopinService.timedOrderLabel ="!Час замовлення!";
                HopinService.startLabel ="Старт";
                HopinService.destinationLabel ="Фініш";
                HopinService.noteLabel ="Примітка";
                HopinService.whenLabel ="Коли";
                HopinService.yesLabel ="Так";
                HopinService.noLabel ="Ні";
                HopinService.verifyingOrderText="Перевірка статусу замовлення";
                HopinService.orderNotConfirmedText="Замовлення не було підтверджено";
                HopinService.appStartingText="ZIPRIDE запускається";
                HopinService.connectionErrorText="Помилка з’єднання. Повторюємо спробу з’єднання";
                HopinService.backgroundModeText="Додаток працює у фоновому режимі";
                HopinService.powerSavingModeText="Додаток працює в режимі очікування";
                HopinService.directOrderLabel="Пряме замовлення";
                HopinService.queuePositionLabel="Замовлення";
                HopinService.groupLabel="Група";
                HopinService.nowLabel="Зараз";
                HopinService.todayAtLabel="сьогодні на";
			}
            else if(HopinService.language.equals("ru")){
                HopinService.orderPriceLabel ="Стоимость заказа";
                HopinService.bonusLabel = "Оплата за подачу";
                HopinService.surchargeLabel ="Надбавка";
                HopinService.finalPriceLabel ="Окончательная цена";
                HopinService.regularCustomerLabel ="Проверенный клиент";
                HopinService.infoLabel ="Инфо";
                HopinService.orderLabel ="Заказ";
                HopinService.timedOrderLabel ="!Время заказа!";
                HopinService.startLabel ="Старт";
                HopinService.destinationLabel ="Финиш";
                HopinService.noteLabel ="Заметка";
                HopinService.whenLabel ="Когда";
                HopinService.yesLabel ="Да";
                HopinService.noLabel ="Нет";
                HopinService.verifyingOrderText="Проверка статуса заказа";
                HopinService.orderNotConfirmedText="Заказ не был подтвержден";
                HopinService.appStartingText="ZIPRIDE загружается";
                HopinService.connectionErrorText="Ошибка соединения. Повтор попытки соединения";
                HopinService.backgroundModeText="Приложение работает в фоновом режиме";
                HopinService.powerSavingModeText="Приложение работает в режиме ожидания";
                HopinService.directOrderLabel="Прямой заказ";
                HopinService.queuePositionLabel="Заказ";
                HopinService.groupLabel="Группа";
                HopinService.nowLabel="Сейчас";
                HopinService.todayAtLabel="Сегодня на";

            }
			else if(HopinService.language.equals("ru")){
                HopinService.orderPriceLabel ="Стоимость заказа";
                HopinService.bonusLabel = "Бонус";
                HopinService.surchargeLabel ="Надбавка";
                HopinService.finalPriceLabel ="Окончательная цена";
                HopinService.regularCustomerLabel ="Проверенный клиент";
                HopinService.infoLabel ="Инфо";
                HopinService.orderLabel ="Заказ";
                HopinService.timedOrderLabel ="!Время заказа!";
                HopinService.startLabel ="Место отправления";
                HopinService.destinationLabel ="Место назначения";
                HopinService.noteLabel ="Заметка";
                HopinService.whenLabel ="Когда";
                HopinService.yesLabel ="Да";
                HopinService.noLabel ="Нет";
                HopinService.verifyingOrderText="Проверка статуса заказа";
                HopinService.orderNotConfirmedText="Заказ не был подтвержден";
                HopinService.appStartingText="ZIPRIDE загружается";
                HopinService.connectionErrorText="Ошибка соединения. Повтор попытки соединения";
                HopinService.backgroundModeText="Приложение работает в фоновом режиме";
                HopinService.powerSavingModeText="Приложение работает в режиме ожидания";
                HopinService.directOrderLabel="Прямой заказ";
                HopinService.queuePositionLabel="Заказ";
                HopinService.groupLabel="Группа";
                HopinService.nowLabel="Сейчас";
                HopinService.todayAtLabel="Сегодня на";
            }
            else if(HopinService.language.equals("sl")){
                HopinService.orderPriceLabel ="Cena vožnje";
                HopinService.bonusLabel = "Bonus";
                HopinService.surchargeLabel ="Dodatek";
                HopinService.finalPriceLabel ="Končna cena";
                HopinService.regularCustomerLabel ="Preverjena strank";
                HopinService.infoLabel ="Info";
                HopinService.orderLabel ="Vožnja";
                HopinService.timedOrderLabel ="!Prednaročilo!";
                HopinService.startLabel ="Začetek";
                HopinService.destinationLabel ="Konec";
                HopinService.noteLabel ="Opomba";
                HopinService.whenLabel ="Kdaj";
                HopinService.yesLabel ="Da";
                HopinService.noLabel ="Ne";
                HopinService.verifyingOrderText="Preverjanje stanja naročila";
                HopinService.orderNotConfirmedText="Naročilo ni bilo potrjeno";
                HopinService.appStartingText="Aplikacija ZIPRIDECAB se zaganja";
                HopinService.connectionErrorText="Napaka v povezavi";
                HopinService.backgroundModeText="Aplikacija deluje v ozadju";
                HopinService.powerSavingModeText="Aplikacija deluje v načinu varčevanja";
                HopinService.directOrderLabel="Neposredno naročilo";
                HopinService.queuePositionLabel="Naročilo";
                HopinService.groupLabel="Skupina";
                HopinService.nowLabel="Zdaj";
                HopinService.todayAtLabel="Danes n\u0430";
            }
			else{
				HopinService.orderPriceLabel ="Order Price";
				HopinService.bonusLabel="Discount for arrival";
				HopinService.surchargeLabel ="Tip";
				HopinService.finalPriceLabel ="Final price";
				HopinService.regularCustomerLabel ="Verified customer";
				HopinService.infoLabel ="Info";
				HopinService.orderLabel ="TICKET";
				HopinService.timedOrderLabel ="!TIME ORDER!";
				HopinService.startLabel ="Start";
				HopinService.destinationLabel ="End";
				HopinService.noteLabel ="Note";
				HopinService.whenLabel ="When";
				HopinService.yesLabel ="Yes";
				HopinService.noLabel ="No";
				HopinService.verifyingOrderText="Verifying order status";
				HopinService.orderNotConfirmedText="Order not confirmed";
				HopinService.appStartingText="ZIPRIDE is starting";
				HopinService.connectionErrorText="Connection error";
				HopinService.backgroundModeText="ZIPRIDE is running in the background";
				HopinService.powerSavingModeText="ZIPRIDE is running in power-saving mode";
				HopinService.directOrderLabel="Direct Order";
                HopinService.queuePositionLabel="Order";
                HopinService.groupLabel="Group";
                HopinService.nowLabel="Now";
                HopinService.todayAtLabel="Today at";
			}
			// Success is sent only after the credentials and all labels are stored.
			this.callbackContext.success();
			return true;
		}
		
		if("BringAppToFront".equals(action)){
			// restartApp is called on the bridge thread, and the success reply follows once it
			// returns.
			HopIN.restartApp();
			this.callbackContext.success();
			return true;
		}
		
		if("KeepScreenUnlocked".equals(action)){
			// HopIN.instance must already exist; the task is queued on its UI thread and success
			// is sent without waiting for it to run, so the reply does not mean the flags are set
			// yet.
			HopIN.instance.runOnUiThread(new KeepScreenUnlockTask(this));
			this.callbackContext.success();
			return true;
		}
		
		if("isGPSenabled".equals(action)){
			
			try{
				// The answer is the text "true" or "false", not a JSON boolean, and tells whether
				// the GPS provider is switched on in system settings. Any exception here is
				// swallowed, no reply is sent, and the action still counts as handled.
				LocationManager locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE );
				boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				this.callbackContext.success(Boolean.toString(enabled));
			}
			catch(Exception e){
				
			}
			return true;
		}
		
		if("isMockEnabled".equals(action)){
			try{
				String mockLocation;
				// Reads the developer setting for mock locations, where "0" means off; it is read
				// on every API level, even though the branch from API 18 does not use it.
				mockLocation = Settings.Secure.getString(HopIN.instance.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);

				// Below API 18 the setting alone decides: "0" answers "false", and any other
				// stored value, e.g. "1", answers "true".
				if(mockLocation.equals("0") && Build.VERSION.SDK_INT < 18){
					this.callbackContext.success(Boolean.toString(false));
				}
				else if(Build.VERSION.SDK_INT < 18){
					this.callbackContext.success(Boolean.toString(true));	
				}
				else{
					// From API 18 the answer comes from the actual GPS fix. The check runs on the
					// thread pool, as the bridge thread may have no Looper, and polls every second
					// until a fix exists.
					this.cordova.getThreadPool().execute(new MockLocationCheckTask(this));
				}
			}catch(Exception e){
				// If reading the setting fails, or the setting is absent so getString returns null
				// and equals throws, the answer is "true" on any API level, so mock locations are
				// taken as on.
				this.callbackContext.success(Boolean.toString(true));
			}
			return true;
		}
		
		if("OpenLocationSettings".equals(action)){
			// The system location settings screen is opened as a new activity; success is sent at
			// once, not after the user comes back.
			Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			this.cordova.getActivity().startActivity(viewIntent);
			this.callbackContext.success();
			return true;
		}
		
		if("SetHardwareAcceleration".equals(action)){
			// Only the exact text "true" turns acceleration on; any other value, e.g. "TRUE" or
			// "1", turns it off.
			if(args.getString(0).equals("true")){
				HopIN.setHardwareAcceleration(true);
			}
			else{
				HopIN.setHardwareAcceleration(false);
			}
			this.callbackContext.success();
			return true;
		}
		
		if("ServiceStatus".equals(action)){
			// Same exact-text rule as above: "true" sets the keep-alive flag on HopIN, any other
			// text clears it.
			if(args.getString(0).equals("true")){
				HopIN.keepServiceAlive = true;
			}
			else{
				HopIN.keepServiceAlive = false;
			}

			this.callbackContext.success();
			return true;
		}
		
		// Returning false tells Cordova the action is unknown; Cordova then answers the webview
		// with an invalid-action error.
		return false;
	}
}
