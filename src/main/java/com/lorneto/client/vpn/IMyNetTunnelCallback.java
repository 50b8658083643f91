package com.lorneto.client.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback interface. Both sides must use the same DESCRIPTOR, because Stub checks the
 * interface token of every call.
 */
public interface IMyNetTunnelCallback extends IInterface {
    static final String DESCRIPTOR = "com.lorneto.client.vpn.IMyNetTunnelCallback";

    void onHotSwitch(String str, long j, long j2, String str2);

    void onLifecycleRefresh(String str) throws RemoteException;

    void onNetworkStatus(String str, boolean z, boolean z2, String str2);

    void onStateChanged(String str, String str2, String str3);

    void onTrafficTick(long j, long j2, long j3, long j4, int i, long j5, long j6, long j7, int i2, int i3);

    public static abstract class Stub extends Binder implements IMyNetTunnelCallback {
        /**
         * These codes are the wire protocol: renumbering them breaks any peer built against the
         * old numbers.
         */
        static final int TRANSACTION_onHotSwitch = 3;
        static final int TRANSACTION_onLifecycleRefresh = 5;
        static final int TRANSACTION_onNetworkStatus = 4;
        static final int TRANSACTION_onStateChanged = 1;
        static final int TRANSACTION_onTrafficTick = 2;

        /**
         * Within the same process the local object is returned and no parceling happens; otherwise
         * calls go through a Proxy.
         */
        public static IMyNetTunnelCallback asInterface(IBinder proxy) {
            if (proxy == null) {
                return null;
            }
            IInterface localInterface = proxy.queryLocalInterface(IMyNetTunnelCallback.DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IMyNetTunnelCallback)) {
                return (IMyNetTunnelCallback) localInterface;
            }
            return new Proxy(proxy);
        }

        public Stub() {
            attachInterface(this, IMyNetTunnelCallback.DESCRIPTOR);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 0xFFFFFF are user transactions, so only they must carry the interface
            // token.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(IMyNetTunnelCallback.DESCRIPTOR);
            }
            // 1598968902 is Binder's INTERFACE_TRANSACTION, which asks for the descriptor.
            if (code == 1598968902) {
                reply.writeString(IMyNetTunnelCallback.DESCRIPTOR);
                return true;
            }
            if (code == 1) {
                onStateChanged(data.readString(), data.readString(), data.readString());
            } else if (code == 2) {
                // The read order must match Proxy.onTrafficTick exactly: four longs, one int,
                // three longs, then two ints.
                onTrafficTick(data.readLong(), data.readLong(), data.readLong(), data.readLong(), data.readInt(), data.readLong(), data.readLong(), data.readLong(), data.readInt(), data.readInt());
            } else if (code == 3) {
                onHotSwitch(data.readString(), data.readLong(), data.readLong(), data.readString());
            } else if (code == 4) {
                // Booleans travel as ints, and any nonzero value reads as true.
                onNetworkStatus(data.readString(), data.readInt() != 0, data.readInt() != 0, data.readString());
            } else {
                if (code != 5) {
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
                onLifecycleRefresh(data.readString());
            }
            return true;
        }

        public static class Proxy implements IMyNetTunnelCallback {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IMyNetTunnelCallback.DESCRIPTOR;
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
            public void onStateChanged(String vpnUuid, String state, String message) {
                try {
                    // The parcel is recycled in finally, so it goes back to the pool even when
                    // transact throws.
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(IMyNetTunnelCallback.DESCRIPTOR);
                        _data.writeString(vpnUuid);
                        _data.writeString(state);
                        _data.writeString(message);
                        // Flag 1 is FLAG_ONEWAY: the call does not wait for the receiver and has
                        // no reply, hence the null reply parcel.
                        this.mRemote.transact(1, _data, null, 1);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable undeclared) {
                    // This method does not declare RemoteException, so sneakyThrow rethrows it
                    // unchecked.
                    throw sneakyThrow(undeclared);
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
            public void onTrafficTick(long rxSpeed, long txSpeed, long rxTotal, long txTotal, int activeConnectionCount, long sessionRxBytes, long sessionTxBytes, long sessionDurationMs, int elapsedSeconds, int remainingSeconds) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(IMyNetTunnelCallback.DESCRIPTOR);
                        _data.writeLong(rxSpeed);
                        _data.writeLong(txSpeed);
                        _data.writeLong(rxTotal);
                        _data.writeLong(txTotal);
                        _data.writeInt(activeConnectionCount);
                        _data.writeLong(sessionRxBytes);
                        _data.writeLong(sessionTxBytes);
                        _data.writeLong(sessionDurationMs);
                        _data.writeInt(elapsedSeconds);
                        _data.writeInt(remainingSeconds);
                        this.mRemote.transact(2, _data, null, 1);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable undeclared) {
                    throw sneakyThrow(undeclared);
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
            public void onHotSwitch(String vpnUuid, long impactRequestId, long newGeneration, String message) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(IMyNetTunnelCallback.DESCRIPTOR);
                        _data.writeString(vpnUuid);
                        _data.writeLong(impactRequestId);
                        _data.writeLong(newGeneration);
                        _data.writeString(message);
                        this.mRemote.transact(3, _data, null, 1);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable undeclared) {
                    throw sneakyThrow(undeclared);
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
            public void onNetworkStatus(String vpnUuid, boolean connected, boolean validated, String message) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(IMyNetTunnelCallback.DESCRIPTOR);
                        _data.writeString(vpnUuid);
                        _data.writeInt(connected ? 1 : 0);
                        _data.writeInt(validated ? 1 : 0);
                        _data.writeString(message);
                        this.mRemote.transact(4, _data, null, 1);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable undeclared) {
                    throw sneakyThrow(undeclared);
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
            public void onLifecycleRefresh(String vpnUuid) throws RemoteException {
                // This method declares RemoteException, so transact errors propagate directly.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IMyNetTunnelCallback.DESCRIPTOR);
                    _data.writeString(vpnUuid);
                    this.mRemote.transact(5, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            // Rethrows checked exceptions without declaring them.
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }

    /**
     * No-op implementation; asBinder returns null, so it has no Binder identity.
     */
    class Default implements IMyNetTunnelCallback {
        @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
        public void onHotSwitch(String vpnUuid, long impactRequestId, long newGeneration, String message) {
        }

        @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
        public void onLifecycleRefresh(String vpnUuid) {
        }

        @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
        public void onNetworkStatus(String vpnUuid, boolean connected, boolean validated, String message) {
        }

        @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
        public void onStateChanged(String vpnUuid, String state, String message) {
        }

        @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
        public void onTrafficTick(long rxSpeed, long txSpeed, long rxTotal, long txTotal, int activeConnectionCount, long sessionRxBytes, long sessionTxBytes, long sessionDurationMs, int elapsedSeconds, int remainingSeconds) {
        }

        @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
        public IBinder asBinder() {
            return null;
        }
    }
}
