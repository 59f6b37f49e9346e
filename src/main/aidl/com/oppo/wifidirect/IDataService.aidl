package com.oppo.wifidirect;

import android.os.Messenger;

interface IDataService {
    Messenger getMessenger();
}
