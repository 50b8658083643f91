package com.lorneto.client.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Binder command interface of MyNetVpnService. The tunnel config never travels in a transaction:
 * it is streamed through the ParcelFileDescriptor of a pipe.
 */
public interface IMyNetTunnelService extends IInterface {
    static final String DESCRIPTOR = "com.lorneto.client.vpn.IMyNetTunnelService";

    boolean startTunnelFromPipe(ParcelFileDescriptor configFd, String groupId, String routingMode, String engineMode, boolean preferIpv4, int mtu, boolean killSwitchEnabled, String srsDirPath) throws RemoteException;

    boolean stopTunnel() throws RemoteException;

    String getStatusJson() throws RemoteException;

    String getSanitizedLogs(int limit) throws RemoteException;

    String runDiagnostics(String optionsJson) throws RemoteException;

    String runUnlockCheck(String optionsJson) throws RemoteException;

    void resetNetwork() throws RemoteException;

    void setScreenState(boolean screenOn) throws RemoteException;

    boolean reloadTunnelFromPipe(ParcelFileDescriptor configFd, String groupId, String routingMode, String engineMode, boolean preferIpv4, int mtu, boolean killSwitchEnabled, String srsDirPath) throws RemoteException;

    boolean triggerHotSwitch(String reason) throws RemoteException;

    void registerCallback(IMyNetTunnelCallback callback) throws RemoteException;

    void unregisterCallback(IMyNetTunnelCallback callback) throws RemoteException;

    int urlTestGroup(String group) throws RemoteException;

    public static abstract class Stub extends Binder implements IMyNetTunnelService {
        /**
         * Wire protocol: codes 1 to 13 in the order the methods are declared above.
         */
        public static IMyNetTunnelService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(IMyNetTunnelService.DESCRIPTOR);
            if (localInterface instanceof IMyNetTunnelService) {
                return (IMyNetTunnelService) localInterface;
            }
            return new Proxy(obj);
        }

        public Stub() {
            attachInterface(this, IMyNetTunnelService.DESCRIPTOR);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(IMyNetTunnelService.DESCRIPTOR);
            }
            if (code == 1598968902) {
                reply.writeString(IMyNetTunnelService.DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1:
                case 9: {
                    // A null descriptor travels as a 0 marker, a present one as 1 and its parcel.
                    ParcelFileDescriptor fd = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                    String groupId = data.readString();
                    String routingMode = data.readString();
                    String engineMode = data.readString();
                    boolean preferIpv4 = data.readInt() != 0;
                    int mtu = data.readInt();
                    boolean killSwitch = data.readInt() != 0;
                    String srsDirPath = data.readString();
                    boolean ok = code == 1
                            ? startTunnelFromPipe(fd, groupId, routingMode, engineMode, preferIpv4, mtu, killSwitch, srsDirPath)
                            : reloadTunnelFromPipe(fd, groupId, routingMode, engineMode, preferIpv4, mtu, killSwitch, srsDirPath);
                    reply.writeNoException();
                    reply.writeInt(ok ? 1 : 0);
                    return true;
                }
                case 2: {
                    boolean ok = stopTunnel();
                    reply.writeNoException();
                    reply.writeInt(ok ? 1 : 0);
                    return true;
                }
                case 3: {
                    String result = getStatusJson();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 4: {
                    String result = getSanitizedLogs(data.readInt());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 5:
                case 6: {
                    String options = data.readString();
                    String result = code == 5 ? runDiagnostics(options) : runUnlockCheck(options);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 7:
                    resetNetwork();
                    reply.writeNoException();
                    return true;
                case 8:
                    setScreenState(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 10: {
                    boolean ok = triggerHotSwitch(data.readString());
                    reply.writeNoException();
                    reply.writeInt(ok ? 1 : 0);
                    return true;
                }
                case 11:
                case 12: {
                    IMyNetTunnelCallback callback = IMyNetTunnelCallback.Stub.asInterface(data.readStrongBinder());
                    if (code == 11) {
                        registerCallback(callback);
                    } else {
                        unregisterCallback(callback);
                    }
                    reply.writeNoException();
                    return true;
                }
                case 13: {
                    int rtt = urlTestGroup(data.readString());
                    reply.writeNoException();
                    reply.writeInt(rtt);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements IMyNetTunnelService {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IMyNetTunnelService.DESCRIPTOR;
            }

            private static Parcel begin() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(IMyNetTunnelService.DESCRIPTOR);
                return data;
            }

            /**
             * Sends the call and waits for its reply; the request parcel is recycled here, the
             * reply by the caller once it has read the result.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    this.mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private boolean callBoolean(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            private String callString(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            private boolean pipeCall(int code, ParcelFileDescriptor configFd, String groupId, String routingMode, String engineMode, boolean preferIpv4, int mtu, boolean killSwitchEnabled, String srsDirPath) throws RemoteException {
                Parcel data = begin();
                if (configFd != null) {
                    data.writeInt(1);
                    configFd.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                data.writeString(groupId);
                data.writeString(routingMode);
                data.writeString(engineMode);
                data.writeInt(preferIpv4 ? 1 : 0);
                data.writeInt(mtu);
                data.writeInt(killSwitchEnabled ? 1 : 0);
                data.writeString(srsDirPath);
                return callBoolean(code, data);
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public boolean startTunnelFromPipe(ParcelFileDescriptor configFd, String groupId, String routingMode, String engineMode, boolean preferIpv4, int mtu, boolean killSwitchEnabled, String srsDirPath) throws RemoteException {
                return pipeCall(1, configFd, groupId, routingMode, engineMode, preferIpv4, mtu, killSwitchEnabled, srsDirPath);
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public boolean stopTunnel() throws RemoteException {
                return callBoolean(2, begin());
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public String getStatusJson() throws RemoteException {
                return callString(3, begin());
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public String getSanitizedLogs(int limit) throws RemoteException {
                Parcel data = begin();
                data.writeInt(limit);
                return callString(4, data);
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public String runDiagnostics(String optionsJson) throws RemoteException {
                Parcel data = begin();
                data.writeString(optionsJson);
                return callString(5, data);
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public String runUnlockCheck(String optionsJson) throws RemoteException {
                Parcel data = begin();
                data.writeString(optionsJson);
                return callString(6, data);
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public void resetNetwork() throws RemoteException {
                call(7, begin()).recycle();
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public void setScreenState(boolean screenOn) throws RemoteException {
                Parcel data = begin();
                data.writeInt(screenOn ? 1 : 0);
                call(8, data).recycle();
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public boolean reloadTunnelFromPipe(ParcelFileDescriptor configFd, String groupId, String routingMode, String engineMode, boolean preferIpv4, int mtu, boolean killSwitchEnabled, String srsDirPath) throws RemoteException {
                return pipeCall(9, configFd, groupId, routingMode, engineMode, preferIpv4, mtu, killSwitchEnabled, srsDirPath);
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public boolean triggerHotSwitch(String reason) throws RemoteException {
                Parcel data = begin();
                data.writeString(reason);
                return callBoolean(10, data);
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public void registerCallback(IMyNetTunnelCallback callback) throws RemoteException {
                Parcel data = begin();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(11, data).recycle();
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public void unregisterCallback(IMyNetTunnelCallback callback) throws RemoteException {
                Parcel data = begin();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(12, data).recycle();
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelService
            public int urlTestGroup(String group) throws RemoteException {
                Parcel data = begin();
                data.writeString(group);
                Parcel reply = call(13, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation; asBinder returns null, so it has no Binder identity.
     */
    class Default implements IMyNetTunnelService {
        @Override public boolean startTunnelFromPipe(ParcelFileDescriptor configFd, String groupId, String routingMode, String engineMode, boolean preferIpv4, int mtu, boolean killSwitchEnabled, String srsDirPath) {
            return false;
        }

        @Override public boolean stopTunnel() {
            return false;
        }

        @Override public String getStatusJson() {
            return null;
        }

        @Override public String getSanitizedLogs(int limit) {
            return null;
        }

        @Override public String runDiagnostics(String optionsJson) {
            return null;
        }

        @Override public String runUnlockCheck(String optionsJson) {
            return null;
        }

        @Override public void resetNetwork() {
        }

        @Override public void setScreenState(boolean screenOn) {
        }

        @Override public boolean reloadTunnelFromPipe(ParcelFileDescriptor configFd, String groupId, String routingMode, String engineMode, boolean preferIpv4, int mtu, boolean killSwitchEnabled, String srsDirPath) {
            return false;
        }

        @Override public boolean triggerHotSwitch(String reason) {
            return false;
        }

        @Override public void registerCallback(IMyNetTunnelCallback callback) {
        }

        @Override public void unregisterCallback(IMyNetTunnelCallback callback) {
        }

        @Override public int urlTestGroup(String group) {
            return 0;
        }

        @Override public IBinder asBinder() {
            return null;
        }
    }
}
