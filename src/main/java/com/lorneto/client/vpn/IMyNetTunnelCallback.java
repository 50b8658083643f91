/*
 * Defines a Binder callback through which tunnel state, traffic counters, hot switches, network
 * status and lifecycle refreshes are sent across processes. Stub is the receiving side: it reads
 * each transaction's arguments from a Parcel and calls the matching method. Proxy is the sending
 * side: it writes the same arguments in the same order and sends them one-way. asInterface chooses
 * between a local object and a Proxy, and Default ignores every call. Both sides must agree on the
 * descriptor, the codes and the argument order, or the reads will misalign.
 */
package com.lorneto.client.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMyNetTunnelCallback extends IInterface {
    /**
     * Proxy writes this as the interface token, and Stub checks it with enforceInterface. A
     * mismatch makes enforceInterface throw instead of dispatching the call.
     */
    static final String DESCRIPTOR = "com.lorneto.client.vpn.IMyNetTunnelCallback";

    void onHotSwitch(String reason, long silenceMs, long switchedInMs, String networkType);

    void onLifecycleRefresh(String trigger) throws RemoteException;

    void onNetworkStatus(String networkType, boolean captivePortal, boolean privateDnsActive, String privateDnsServer);

    void onStateChanged(String state, String groupId, String errorCode);

    void onTrafficTick(long upBytesPerSec, long downBytesPerSec, long totalUpBytes, long totalDownBytes, int connectionsOut, long directHits, long proxyHits, long blockHits, int lanConnections, int lanMaxConnections);

    public static abstract class Stub extends Binder implements IMyNetTunnelCallback {
        /**
         * Codes start at FIRST_CALL_TRANSACTION, which is 1, and do not follow declaration order.
         * Sender and receiver must map each method to the same number.
         */
        static final int TRANSACTION_onHotSwitch = 3;
        static final int TRANSACTION_onLifecycleRefresh = 5;
        static final int TRANSACTION_onNetworkStatus = 4;
        static final int TRANSACTION_onStateChanged = 1;
        static final int TRANSACTION_onTrafficTick = 2;

        /**
         * Returns the object itself when the binder lives in this process and was attached with
         * this descriptor, so no parcelling happens. Otherwise it wraps the remote binder in a
         * Proxy. A null binder gives null.
         */
        public static IMyNetTunnelCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface(IMyNetTunnelCallback.DESCRIPTOR);
            if (localInterface instanceof IMyNetTunnelCallback) {
                return (IMyNetTunnelCallback) localInterface;
            }
            return new Proxy(obj);
        }

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, which is what
            // lets asInterface return it directly.
            attachInterface(this, IMyNetTunnelCallback.DESCRIPTOR);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transactions must carry the interface token.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(IMyNetTunnelCallback.DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION asks for the descriptor.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(IMyNetTunnelCallback.DESCRIPTOR);
                return true;
            }
            // Arguments are read in exactly the order Proxy writes them. For example,
            // onTrafficTick reads four longs, an int, three longs and two ints. Booleans arrive as
            // ints, where nonzero means true.
            if (code == TRANSACTION_onStateChanged) {
                onStateChanged(data.readString(), data.readString(), data.readString());
            } else if (code == TRANSACTION_onTrafficTick) {
                onTrafficTick(data.readLong(), data.readLong(), data.readLong(), data.readLong(), data.readInt(), data.readLong(), data.readLong(), data.readLong(), data.readInt(), data.readInt());
            } else if (code == TRANSACTION_onHotSwitch) {
                onHotSwitch(data.readString(), data.readLong(), data.readLong(), data.readString());
            } else if (code == TRANSACTION_onNetworkStatus) {
                onNetworkStatus(data.readString(), data.readInt() != 0, data.readInt() != 0, data.readString());
            } else {
                // Codes outside this interface are passed to Binder's default handling, which
                // decides the return value.
                if (code != TRANSACTION_onLifecycleRefresh) {
                    return super.onTransact(code, data, reply, flags);
                }
                onLifecycleRefresh(data.readString());
            }
            // Returning true marks the code as handled. Nothing is written to the reply, since
            // every Proxy call is one-way and passes a null reply.
            return true;
        }

        /**
         * Client-side wrapper that holds the remote binder and turns each call into a parcel sent
         * with transact.
         */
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
            public void onStateChanged(String state, String groupId, String errorCode) {
                try {
                    // Parcels come from a shared pool; the finally block returns this one even
                    // when transact throws.
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(IMyNetTunnelCallback.DESCRIPTOR);
                        _data.writeString(state);
                        _data.writeString(groupId);
                        _data.writeString(errorCode);
                        // FLAG_ONEWAY: the call does not wait for the receiver and has no reply,
                        // hence the null reply parcel.
                        this.mRemote.transact(TRANSACTION_onStateChanged, _data, null, IBinder.FLAG_ONEWAY);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable undeclared) {
                    // A RemoteException from transact is checked but not declared here, so
                    // sneakyThrow rethrows it unchanged rather than wrapping it.
                    throw sneakyThrow(undeclared);
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
            public void onTrafficTick(long upBytesPerSec, long downBytesPerSec, long totalUpBytes, long totalDownBytes, int connectionsOut, long directHits, long proxyHits, long blockHits, int lanConnections, int lanMaxConnections) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(IMyNetTunnelCallback.DESCRIPTOR);
                        // The write order must match Stub's read order exactly: four longs, one
                        // int, three longs, two ints. Reordering would shift every later value.
                        _data.writeLong(upBytesPerSec);
                        _data.writeLong(downBytesPerSec);
                        _data.writeLong(totalUpBytes);
                        _data.writeLong(totalDownBytes);
                        _data.writeInt(connectionsOut);
                        _data.writeLong(directHits);
                        _data.writeLong(proxyHits);
                        _data.writeLong(blockHits);
                        _data.writeInt(lanConnections);
                        _data.writeInt(lanMaxConnections);
                        this.mRemote.transact(TRANSACTION_onTrafficTick, _data, null, IBinder.FLAG_ONEWAY);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable undeclared) {
                    throw sneakyThrow(undeclared);
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
            public void onHotSwitch(String reason, long silenceMs, long switchedInMs, String networkType) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(IMyNetTunnelCallback.DESCRIPTOR);
                        // Two strings around two longs, read back in the same order by onTransact.
                        _data.writeString(reason);
                        _data.writeLong(silenceMs);
                        _data.writeLong(switchedInMs);
                        _data.writeString(networkType);
                        this.mRemote.transact(TRANSACTION_onHotSwitch, _data, null, IBinder.FLAG_ONEWAY);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable undeclared) {
                    throw sneakyThrow(undeclared);
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
            public void onNetworkStatus(String networkType, boolean captivePortal, boolean privateDnsActive, String privateDnsServer) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(IMyNetTunnelCallback.DESCRIPTOR);
                        _data.writeString(networkType);
                        // Booleans are encoded as 1 or 0, matched by the != 0 test in onTransact.
                        _data.writeInt(captivePortal ? 1 : 0);
                        _data.writeInt(privateDnsActive ? 1 : 0);
                        _data.writeString(privateDnsServer);
                        this.mRemote.transact(TRANSACTION_onNetworkStatus, _data, null, IBinder.FLAG_ONEWAY);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable undeclared) {
                    throw sneakyThrow(undeclared);
                }
            }

            @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
            public void onLifecycleRefresh(String trigger) throws RemoteException {
                // Unlike the other methods, this one declares RemoteException, so a transact
                // failure propagates directly without sneakyThrow.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IMyNetTunnelCallback.DESCRIPTOR);
                    _data.writeString(trigger);
                    this.mRemote.transact(TRANSACTION_onLifecycleRefresh, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            // Rethrows checked exceptions without declaring them.
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // T is erased, so the cast never fails and the original exception propagates; the
                // return type only lets callers write throw.
                throw (T) thrown;
            }
        }
    }

    /**
     * Implementation whose callbacks all do nothing and whose asBinder returns null, so no binder
     * backs it.
     */
    class Default implements IMyNetTunnelCallback {
        @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
        public void onHotSwitch(String reason, long silenceMs, long switchedInMs, String networkType) {
        }

        @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
        public void onLifecycleRefresh(String trigger) {
        }

        @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
        public void onNetworkStatus(String networkType, boolean captivePortal, boolean privateDnsActive, String privateDnsServer) {
        }

        @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
        public void onStateChanged(String state, String groupId, String errorCode) {
        }

        @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
        public void onTrafficTick(long upBytesPerSec, long downBytesPerSec, long totalUpBytes, long totalDownBytes, int connectionsOut, long directHits, long proxyHits, long blockHits, int lanConnections, int lanMaxConnections) {
        }

        @Override // com.lorneto.client.vpn.IMyNetTunnelCallback
        public IBinder asBinder() {
            return null;
        }
    }
}
