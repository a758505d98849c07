package com.rentevio.smartclass.student;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.core.system.ISystemControl;
import com.rentevio.ik.Config;
import com.rentevio.meeting.msg.MsgEndpointRegister;
import com.rentevio.meeting.msg.MsgMeetingInfo;
import com.rentevio.meeting.msg.MsgServerInfo;
import com.rentevio.meeting.msg.MsgUpdateUserInfo;
import com.rentevio.smartclass.fss.FileShareEventHander;
import com.rentevio.smartclass.msg.MsgHDHeartbeat;
import com.rentevio.smartclass.student.event.CommonEventHandler;
import com.rentevio.smartclass.student.event.FilesEventHandler;
import com.rentevio.smartclass.student.event.IEventHandler;
import com.rentevio.smartclass.student.event.LiveEventHandler;
import com.rentevio.smartclass.student.event.MediaEventHandler;
import com.rentevio.smartclass.student.event.PackageEventHandler;
import com.rentevio.smartclass.student.event.RosterEventHandler;
import com.rentevio.smartclass.student.event.ThumbnailEventHandler;
import com.rentevio.smartclass.student.event.VoteEventHandler;
import com.rentevio.smartclass.student.file.FileItem;
import com.rentevio.smartclass.student.utils.FileManager;
import com.rentevio.smartclass.student.utils.FileTask;
import com.rentevio.smartclass.student.utils.ServerFinder;
import com.rentevio.smartclass.student.utils.WebAPI;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.NetworkService;
import com.zenlatec.net.OnSocketStatuListener;
import com.zenlatec.net.TcpClient;
import com.zenlatec.net.msg.DataFlow;
import com.zenlatec.net.msg.Msg;
import com.zenlatec.net.msg.Msg2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RemoteControlService extends NetworkService {

	private static final int NOTIFICATION_ID = (int) System.nanoTime();

	private ServerFinder serverFinder;

	private Notification createNotification(String content){
		Context context = getApplicationContext();
		//点击通知之后需要跳转的页面
		Intent nfIntent = new Intent(Intent.ACTION_MAIN);
		nfIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		nfIntent.setComponent(new ComponentName(App.getApp().getPackageName(), MainActivity.class.getName()));
		nfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, nfIntent, PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(getApplicationInfo().icon)
				.setContentTitle(getString(getApplicationInfo().labelRes))
				.setContentText(content)
				.setTicker(content)
				.setContentIntent(pendingIntent)
				.setWhen(System.currentTimeMillis());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId(Config.getNotificationChannel());
		}
		Notification notification = builder.build();
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		return notification;
	}

	private void updateNotification(String content){
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if(notificationManager != null){
			notificationManager.notify(NOTIFICATION_ID, createNotification(content));
		}
	}

	/**
	 * 开始搜索服务
	 */
	private void startFindServer(){
		if(serverFinder == null){
			serverFinder = new ServerFinder();
			serverFinder.setListener(new ServerFinder.OnFindServerListener() {
				@Override
				public void onFindServer(String serverIp) {
					IRemoteControl remoteControl = App.getRemoteControl();
					if (remoteControl != null && !remoteControl.isOnline()) {
						remoteControl.connect(serverIp);
					}
				}
			});
			serverFinder.start();
			Log.i(getClass().getSimpleName(), "自动搜索服务...");
		}
	}

	/**
	 * 停止搜索服务
	 */
	private void stopFindServer(){
		if(serverFinder != null){
			serverFinder.stop();
			serverFinder.setListener(null);
			serverFinder = null;
			Log.i(getClass().getSimpleName(), "搜索服务结束");
		}
	}

	/**
	 * 安全地重启搜索服务
	 */
    private void restartFindServerSafety(){
    	stopFindServer();
    	if(!TextUtils.isEmpty(getLocalIP())){
    		startFindServer();
		}
	}

	@Override
	protected NetworkBinder onCreateBinder(Context context) {
		return new RemoteControlBinder(context);
	}

	@Override
	public void onCreate() {
        Log.d(getClass().getSimpleName(), "学生端控制服务已连接！");
		super.onCreate();
		startForeground(NOTIFICATION_ID, createNotification(getString(R.string.student_notification_offline)));
		// 清理中间数据
		new Thread(){
			@Override
			public void run() {
				FileManager.clearData();
			}
		}.start();
	}

	@Override
	public void onLocalIpChanged(String localIp) {
		super.onLocalIpChanged(localIp);
		restartFindServerSafety();
	}

	@Override
	public void onDestroy() {
		stopFindServer();
		stopForeground(true);
		super.onDestroy();
        Log.d(getClass().getSimpleName(), "学生端控制服务断开！");
    }

	/******************************
	 * 内部类
	 ******************************/

    // 客户端通讯
	private static class Client implements Runnable {

		Client(RemoteControlBinder binder, String serverIp, int serverPort) {
			this.binder = binder;
			this.serverIp = serverIp;
			this.serverPort = serverPort;
		}

		private RemoteControlBinder binder;
        private String serverIp;
        private int serverPort;
        private TcpClient tcpClient;
        private AtomicBoolean runing = new AtomicBoolean(false);
        private AtomicBoolean quit = new AtomicBoolean(false);
        private Thread thread; // 用于等待TcpClient完成初始化所用

        void start(){
            if(!runing.get()){
                runing.set(true);
                thread = new Thread(this);
                thread.start();
            }
        }

        void stop(){
            if(runing.get()){
                quit.set(true);
                // Joined first: the worker has then made its TcpClient, and it is stopped here.
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                thread = null;
				if(tcpClient != null){
                	tcpClient.stop();
                	tcpClient.setReceiver(null);
                	tcpClient.setOnSocketStatuListener(null);
                	tcpClient = null;
				}
				binder.detachMessenger();
                binder = null;
            }
        }

		@Override
		public void run() {
			// 开始连接服务器
			tcpClient = new TcpClient(serverIp, serverPort);
			tcpClient.setReceiver(binder);
			tcpClient.setOnSocketStatuListener(binder);
            tcpClient.start();
            // 等待客户端初始化完毕
            while(!quit.get()){
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                TcpClient client = tcpClient;
                if(client != null && client.isConnected()){
                    break;
                }
            }
            // 开始注册
            if(!quit.get()){
                binder.attachMessenger(tcpClient);
				MsgEndpointRegister msg = new MsgEndpointRegister();
				msg.devId = WebAPI.getInstance().getDeviceId();
                binder.sendMsgAsync(null, msg);
            }
		}
	}

	/**
	 * 消息和状态监听
	 */
	private class RemoteControlBinder extends NetworkService.NetworkBinder implements OnSocketStatuListener, IRemoteControl {
		private static final String TAG = "RemoteControlBinder";
		private boolean online;
		private MediaProjection mediaProjection;
		private OnMediaProjectionPreparedListener mediaProjectionPreparedListener;
		private MediaProjection.Callback mpCallback;
		// 禁用控制客户端
		private boolean disableClient;
		// Client
		private Client client;
		// 屏幕常亮锁
		private PowerManager.WakeLock wakeLock;
		// 服务器信息
		private MsgServerInfo serverInfo;
		// 会议信息
		private MsgMeetingInfo meetingInfo;
		// 状态监听器
		private final List<OnClientStateListener> clientStateListeners = new ArrayList<>(4);
		// 连接失败信息
		private final String connectFailFormat  = getString(R.string.format_connect_fail);
		private final List<IEventHandler> eventHandlers = new ArrayList<>(16);
		private final CommonEventHandler commonEventHandler;
		private final FilesEventHandler filesEventHandler;
		private final LiveEventHandler liveEventHandler;
		private final MediaEventHandler mediaEventHandler;
		private final RosterEventHandler rosterEventHandler;
		private final FileShareEventHander fileShareEventHander;

		RemoteControlBinder(Context context) {
			super(context);

			// 0 插件注册
			eventHandlers.add(new VoteEventHandler()); // 投票插件
			eventHandlers.add(new PackageEventHandler()); // App
			eventHandlers.add(new ThumbnailEventHandler()); // 其它
			commonEventHandler = new CommonEventHandler();
			eventHandlers.add(commonEventHandler); // 公共服务
			filesEventHandler = new FilesEventHandler(context);
			eventHandlers.add(filesEventHandler); // 文件
			liveEventHandler = new LiveEventHandler();
			eventHandlers.add(liveEventHandler); // 直播
			mediaEventHandler = new MediaEventHandler();
			eventHandlers.add(mediaEventHandler); // 多媒体视频
			rosterEventHandler = new RosterEventHandler();
			eventHandlers.add(rosterEventHandler);
			fileShareEventHander = new FileShareEventHander();
			eventHandlers.add(fileShareEventHander);

			// 1 初始化插件
			fileShareEventHander.onSetup(getApplicationContext());
			// 2 注册消息处理器
			for (IEventHandler handler : eventHandlers) {
				registerOnReceiveMessageListener(handler);
			}
			// 3 系统事件
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SHUTDOWN);// 关机
			filter.addAction(Intent.ACTION_REBOOT);// 重启
			registerReceiver(receiver, filter);
		}

		@Override
		public void release(Context context) {
			disableClient = true;
			filesEventHandler.release();
			clientStateListeners.clear();
			eventHandlers.clear();
			fileShareEventHander.onTeardown();
			disconnect();
			unregisterReceiver(receiver);
			releaseWakeLock();
			super.release(context);
		}

		private final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				disableClient = true;
				disconnect();
			}
		};

		private DataFlow defaultDataFlow;

		private DataFlow getDefaultDataFlow() {
			if (defaultDataFlow == null) {
				synchronized (this) {
					defaultDataFlow = new DataFlow(WebAPI.getInstance().getDeviceId(), DataFlow.Policy.ToServer, null);
				}
			}
			return defaultDataFlow;
		}

		@Override
		public void sendMsgAsync(List<String> sendTo, Msg msg) {
			if (msg instanceof Msg2) {
				Msg2 msg2 = (Msg2) msg;
				if (msg2.getDataFlow() == null) {
					msg2.setDataFlow(getDefaultDataFlow());
				}
			}
			super.sendMsgAsync(sendTo, msg);
		}

		@Override
		public void sendMsgAsync(Msg2 msg) {
			sendMsgAsync(null, msg);
		}

		@Override
		public String getServerDeviceId() {
			return serverInfo != null ? serverInfo.devId : null;
		}

		@Override
		public String getClientDeviceId() {
			return WebAPI.getInstance().getDeviceId();
		}

		@Override
		public FileShareEventHander getFss() {
			return fileShareEventHander;
		}

		private void acquireWakeLock() {
			if (wakeLock == null) {
				PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				if (powerManager != null) {
					wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "smart_class_student");
				}
			}
			if (wakeLock != null && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}

		private void releaseWakeLock() {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}

		@Override
		protected void onUnhandleMessage(final INetworkUtils networkUtils, final String srcIp, Msg msg) {
			if (msg instanceof MsgServerInfo) { // 验证通过
                final MsgServerInfo info = (MsgServerInfo) msg;
                Log.d(TAG, "验证通过");
				networkUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						serverInfo = info;
						// 修复地址
						if (info.ftpUrl != null) {
							serverInfo.ftpUrl = info.ftpUrl.replace("$HOST", srcIp);
						}
						if (info.httpUrl != null) {
							serverInfo.httpUrl = info.httpUrl.replace("$HOST", srcIp);
						}
						Log.d(TAG, serverInfo.toString());
						WebAPI.getInstance().setRoomID(info.devId).setRoomName(info.name).save();
						sendUserInfo();
						notifyOnline();
					}
				});
            } else if (msg instanceof MsgHDHeartbeat) {
				// 心跳消息无需处理
			} else if (msg instanceof MsgMeetingInfo) {
				final MsgMeetingInfo meeting = (MsgMeetingInfo) msg;
				networkUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						meetingInfo = meeting;
					}
				});
			} else {
                super.onUnhandleMessage(networkUtils, srcIp, msg);
            }
		}

		private void notifyOnline(){
			if(!online){
				online = true;
				for (OnClientStateListener l : clientStateListeners) {
					l.online(this);
				}
				Context context = getApplicationContext();
				for (IEventHandler handler : eventHandlers) {
					handler.online(context);
				}
				openMediaProjection();
				acquireWakeLock();
				updateNotification(getString(R.string.student_notification_online) + getServerIp());
			}
		}

		private void notifyOffline(){
			if(online){
				online = false;
				serverInfo = null;
				meetingInfo = null;
                for (OnClientStateListener l : clientStateListeners) {
                    l.offline(this);
                }
				Context context = getApplicationContext();
				for (IEventHandler handler : eventHandlers) {
					handler.offline(context);
				}
                closeMediaProjection();
                releaseWakeLock();
                updateNotification(getString(R.string.student_notification_offline));
				if(getLocalIP() == null){
					Toast.makeText(getContext(), R.string.rentevio__toast_wifi_disconnected, Toast.LENGTH_LONG).show();
				}
				new Thread() {
					@Override
					public void run() {
						FileManager.clearData();
					}
				}.start();
			}
		}

		@Override
		protected void onAttachMessager() {
			super.onAttachMessager();
			stopFindServer();
		}

		@Override
		protected void onDetachMessager() {
			super.onDetachMessager();
			notifyOffline();
			restartFindServerSafety();
		}

		private void toastConnectFail(String content){
			Context context = getApplicationContext();
			Intent intent = new Intent(context, ToastDialog.class);
			//不过需要注意如果使用ApplicationContext去启动一个Activity，会报错：
			//android.util.AndroidRuntimeException: Calling startActivity() from outside of an Activity context requires the FLAG_ACTIVITY_NEW_TASK flag. Is this really what 	you want?
			//这时需要去给intent设置一个flag就ok了：
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(ToastDialog.ARG_CONTENT, content);
			context.startActivity(intent);
		}

		private void toastReconnect(String content, String host){
			Context context = getApplicationContext();
			Intent intent = new Intent(context, ToastDialog.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(ToastDialog.ARG_CONTENT, content);
			intent.putExtra(ToastDialog.ARG_SERVER_IP, host);
			context.startActivity(intent);
		}

		@Override
		public void onClientConnected(String srcIp) {
            Log.d(getClass().getSimpleName(), "onClientConnected()");
		}

		@Override
		public void onClientDisconnected(final String srcIp, int reason) {
            Log.d(getClass().getSimpleName(), "onClientDisconnected()");
			// 0 为正常断开
			if(0 != reason){
				new Thread(){
					@Override
					public void run() {
						disconnect();
						// 1 断开（已离线）后提示重新连接：在线时提示框会立即关闭
						if(1 == reason){
							final String content = getString(R.string.format_reconnect);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									toastReconnect(content, srcIp);
								}
							});
						}
					}
				}.start();
			}
		}

		@Override
		public void onInitError() {
			final String content = String.format(connectFailFormat, String.valueOf(getLocalIP()), String.valueOf(getServerIp()));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					toastConnectFail(content);
				}
			});
			new Thread(){
				@Override
				public void run() {
					disconnect();
				}
			}.start();
		}

		@Override
		public void onClientConnectFail(String serverIp) {
			final String content = String.format(connectFailFormat, String.valueOf(getLocalIP()), String.valueOf(getServerIp()));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					toastConnectFail(content);
				}
			});
			new Thread(){
				@Override
				public void run() {
					disconnect();
				}
			}.start();
		}

		@Override
		public boolean isOnline() {
			return online;
		}

		@Override
		public String getServerIp() {
			Client client = this.client;
			return client != null ? client.serverIp : null;
		}

		@Override
		public synchronized void connect(String serverIp) {
			if(disableClient){
				return;
			}
			if(client == null || !client.serverIp.equals(serverIp)){
				if(client != null){
					client.stop();
					client = null;
				}
				client = new Client(this, serverIp, BuildConfig.SC_SERVER_PORT);
				client.start();
			}
		}

		@Override
		public synchronized void disconnect() {
			if(client != null){
				client.stop();
				client = null;
			}
		}

		@Override
        public void addOnClientStateListener(OnClientStateListener l) {
            if(!clientStateListeners.contains(l)){
                clientStateListeners.add(l);
                if(online){
                    l.online(this);
                } else {
                    l.offline(this);
                }
            }
        }

        @Override
        public void removeOnClientStateListener(OnClientStateListener l) {
            clientStateListeners.remove(l);
        }
        
		@Override
        public String getRemoteDeviceFtpServer() {
			return serverInfo != null ? serverInfo.ftpUrl : null;
        }

		@Override
        public String getRemoteDeviceHttpServer() {
			return serverInfo != null ? serverInfo.httpUrl : null;
        }

		@Override
		public String getCallServerHost() {
			return serverInfo != null ? serverInfo.callServ : null;
		}

		@Override
        public String getMeetingRoomId() {
			if (meetingInfo != null) {
				return meetingInfo.meeting_room_id;
			}
			return serverInfo != null ? serverInfo.devId : null;
        }

		@Override
        public String getMeetingRoomName() {
			if (meetingInfo != null) {
				return meetingInfo.meeting_room_name;
			}
			return serverInfo != null ? serverInfo.name : null;
        }

		@Override
		public String getMeetingDescription() {
			return meetingInfo != null ? meetingInfo.description : "";
		}

		@Override
        public String getUserName() {
            String alias = WebAPI.getInstance().getAlias();
			return alias != null ? alias : String.valueOf(WebAPI.getInstance().getAccount());
        }

        @Override
        public void setUserName(String userName) {
			if (!TextUtils.isEmpty(userName)) {
				WebAPI.getInstance().setAlias(userName).save();
				for (OnClientStateListener l : clientStateListeners) {
					l.onUpdateInfo(this, getUserName(), getUserPhoto());
				}
				sendUserInfo();
			}
        }

        @Override
        public String getUserPhoto() {
            return WebAPI.getInstance().getPhoto();
        }

        @Override
        public void setUserPhoto(@NonNull File photo) {
			String url = Uri.fromFile(photo).toString() + "?time=" + System.currentTimeMillis();
			WebAPI.getInstance().setPhoto(url).save();
			for (OnClientStateListener l : clientStateListeners) {
				l.onUpdateInfo(this, getUserName(), getUserPhoto());
			}
			sendUserInfo();
        }

        /**
         * 发送用户信息
         */
        private void sendUserInfo(){
			MsgUpdateUserInfo msg = new MsgUpdateUserInfo();
			msg.userName = getUserName();
			msg.avatar = getUserPhoto();
			if (msg.avatar != null && msg.avatar.startsWith("file://")) {
				File file = new File(Uri.parse(msg.avatar).getPath());
				msg.setData(FileUtil.file2Bytes(file));
				msg.avatar = null;
			}
			sendMsgAsync(null, msg);
        }

		private void openMediaProjection(){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (mediaProjection == null) {
					getUiHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// 打开透明Activity在后台静默地获取MediaProjection
							Context context = getApplicationContext();
							Intent intent = new Intent(context, ScreenshotActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					}, 1000);
				}
			}
		}

        @Override
        public void requestMediaProjection(OnMediaProjectionPreparedListener l) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mediaProjectionPreparedListener = l;
				if (mediaProjection == null) {
					Log.i(TAG, "请求打开MediaProjection");
					openMediaProjection();
				} else {
					Log.i(TAG, "获取MediaProjection");
					if (mediaProjectionPreparedListener != null) {
						mediaProjectionPreparedListener.onMediaProjectionPrepared(this, mediaProjection);
					}
				}
			}
        }

        @Override
        public void setupMediaProjection(MediaProjection mediaProjection) {
			closeMediaProjection();
			Log.i(TAG, "已打开MediaProjection");
			this.mediaProjection = mediaProjection;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mpCallback = new MediaProjection.Callback() {
					@Override
					public void onStop() {
						Log.e(TAG, "MediaProjection被外部程序占用");
						Toast.makeText(getApplicationContext(), R.string.toast_miracast_error, Toast.LENGTH_LONG).show();
						closeMediaProjection();
					}
				};
				this.mediaProjection.registerCallback(mpCallback, getUiHandler());
			}
			if (mediaProjectionPreparedListener != null) {
				mediaProjectionPreparedListener.onMediaProjectionPrepared(this, mediaProjection);
				mediaProjectionPreparedListener = null;
			}
        }

		@Override
		public MediaProjection getMediaProjection() {
			return mediaProjection;
		}

		private void closeMediaProjection(){
        	if(mediaProjection != null){
				if (mpCallback != null) {
					mediaProjection.unregisterCallback(mpCallback);
					mpCallback = null;
				}
				mediaProjection.stop();
        		mediaProjection = null;
				Log.i(TAG, "已关闭MediaProjection");
			}
		}

		@Override
		public Collection<FileTask> getDownloadFiles() {
			return filesEventHandler.getTasks();
		}

		@Override
		public void downloadAndOpen(String fileUrl) {
			filesEventHandler.downloadAndOpen(getApplicationContext(), fileUrl);
		}

		@Override
		public ISystemControl getSystemControl() {
			return commonEventHandler.getSystemControl();
		}

		@Override
		public String[] getRealUrls(String... urls) {
			String host = getServerIp();
			if (host == null || urls == null) {
				return urls;
			}
			String[] array = new String[urls.length];
			for (int i = 0; i < urls.length; i++) {
				array[i] = urls[i].replace("$HOST", host);
			}
			return array;
		}

		@Override
		public boolean isLiveEnabled() {
			return liveEventHandler.isLiveEnabled();
		}

		@Override
		public boolean isLiveStarted() {
			return liveEventHandler.isLiveStarted();
		}

		@Override
		public void openLive(LiveSource source) {
			liveEventHandler.openLive(this, source);
		}

		@Override
		public void closeLive() {
			liveEventHandler.closeLive(getApplicationContext());
		}

		@Override
		public void setOnLiveStateListener(OnLiveStateListener l) {
			liveEventHandler.setOnLiveStateListener(l);
		}

		@Override
		public void leaveMediaPlayer() {
			mediaEventHandler.leaveMediaPlayer(getContext());
		}

		@Override
		public void enterMediaPlayer() {
			mediaEventHandler.enterMediaPlayer(getContext());
		}

		@Override
		public void setOnMediaPlayerListener(OnMediaPlayerListener listener) {
			mediaEventHandler.setOnMediaPlayerListener(listener);
		}

		@Override
		public void setOnRosterStateListener(OnRosterStateListener listener) {
			rosterEventHandler.setRosterStateListener(listener);
		}

		@Override
		public void changeRoster(String userId) {
			rosterEventHandler.changeRoster(userId);
		}

		@Override
		public boolean isRosterActivated() {
			return rosterEventHandler.isActivated();
		}

		@Override
		public FileItem[] getSharedFiles() {
			return filesEventHandler.getSharedFiles();
		}

		@Override
		public void setOnShareStateListener(OnShareStateListener listener) {
			filesEventHandler.setOnShareStateListener(listener);
		}

		@Override
		public void downloadAndOpen(FileItem fileItem) {
			filesEventHandler.downloadAndOpen(getApplicationContext(), fileItem);
		}
	}
}
