package components.core.thinagent;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.mapper.DateTimeAdapter;
import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;
import components.base.utils.StringUtils;
import components.common.rabbitmq.AmqConnection;
import components.core.handler.LogHandler;
import components.core.manager.ConfigManager;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

/**
 * Keeps outgoing sync data in a local FIFO and publishes it to the master exchange, at most one
 * message awaiting acknowledgement at a time; unsent items are serialized to messageQueueStore so
 * they survive a restart.
 */
public class ThinAgentSyncQueue extends AmqConnection {

	private String messageQueueStore = ConfigManager.currentConfig.getConfigPath() + "/thinAgentQueue.obj";
	
	// Message-Handling
	protected Queue<Object> messageQueue = new ConcurrentLinkedQueue<Object>();
	/**
	 * While non-null, handleMessageQueue publishes nothing further; only ackMessage with a
	 * matching packageId clears it.
	 */
	protected ThinAgentSyncData waitingForAck;
	/**
	 * Counter used as the AMQP messageId; it restarts at 0 with every new instance, so ids are
	 * unique only per process run.
	 */
	private int messageNo = 0;
	
	protected boolean exchangeInitialized = false;
	private String masterSuffix = "_thinmaster";
	private String slaveSuffix = "_thinslave";

	private String masterAgentId = null;
	private String agentId = null;
	private Logger logger = null;
	/**
	 * Passed as the expiry argument to createExchange and createQueue; if it differs from what the
	 * broker already holds, the declare fails with 406 and triggers the recreate path below.
	 */
	private int expire = 90;
	
	private boolean queueStartet = false;
	private Object queueNotify = new Object();
	private Thread queueThread = null;
	private Thread messageHandlerThread = null;
	private boolean inHandler = false;
	
	public ThinAgentSyncQueue(String dealerNo, String masterAgentId, String agentId, Logger logger) {
		this.dealerNo = dealerNo;
		this.masterAgentId = masterAgentId;
		this.agentId = agentId;
		this.logger = logger;
		amqRecoveryListener l = new amqRecoveryListener();
		setRecoveryListener(l);
		setShutdownListener(l);
		
		// Restores messages left unsent by a previous run before anything new is queued.
		loadMessageQueue();
	}
	
	/**
	 * Erzeugt für den ThinAgent eine eigene Exchange, wenn es noch keine gibt
	 * 
	 * @throws Exception
	 */
	public void setupMasterExchange() throws Exception {
		boolean retry = false;
		try {
			createExchange(getExchangeName(), expire);
		}
		catch (Exception ex)  {
			// Only a channel-close with reply code 406 and the x-expires precondition text is
			// recovered from; any other failure is rethrown unchanged.
			if (ex.getCause() != null && 
				ShutdownSignalException.class.isAssignableFrom(ex.getCause().getClass())) {
				ShutdownSignalException sex = (ShutdownSignalException)ex.getCause();
				if (sex.getReason() != null && ((AMQP.Channel.Close)sex.getReason()).getReplyCode() == 406) {  // exchange x-expires changed ?
					if (sex.getMessage().contains("PRECONDITION_FAILED - inequivalent arg 'x-expires'")) {
						// A 406 closes the channel, so a fresh one is needed before the declare is
						// repeated.
						openChannel();
						removeMasterExchange();
						createExchange(getExchangeName(), expire);
						retry = true;
					}
				}
			}
			if (!retry) {
				throw ex;
			}
		}
	}
	
	public void ackMessage(String packageId) {
		if (waitingForAck != null && packageId != null) {
			// An ack for any other package is ignored, so a stale or duplicate ack cannot release
			// the wait for the current one.
			if (waitingForAck.packageId.equals(packageId)) {
				waitingForAck = null;
				// Wakes handleMessageQueue, which blocks while waitingForAck is set.
				synchronized(queueNotify) {queueNotify.notifyAll();}
			}
		}
	}

	/**
	 * Löscht die Exchange des ThinAgent
	 * 
	 * @throws Exception
	 */
	public void removeMasterExchange() throws Exception {
		deleteExchange(getExchangeName());
	}
	
	/**
	 * Liefert den in der AMQ verwendeten Namen der Exchange für den ThinAgents
	 * 
	 * @return Exchange-Name
	 */
	public String getExchangeName() {
		// Same string as getMasterQueueName, e.g. dealer "12", master "A1" gives
		// "12_A1_thinmaster" for both exchange and queue.
		return dealerNo.trim() + "_" + masterAgentId.trim() + masterSuffix.trim();
	}
	
	/**
	 * Liefert den ermittelten Routing-Key für einen bestimmten Agent oder Geräte-Namen
	 * 
	 * @param name Geräte-Namen oder Agent-Id
	 * @return Routing-Key
	 */
	public String getRoutingKey(String name) {
		return name.trim();
	}
	
	/**
	 * Liefert den in der AMQP-Connection den Namen der Hauptqueue des Master-ThinAgents
	 * 
	 * @return Name der Master-Queue
	 */
	public String getMasterQueueName() {
		return dealerNo.trim() + "_" +  masterAgentId.trim() + masterSuffix.trim();
	}

	/**
	 * Liefert den in der AMQP-Connection angemeldeten Namen einer Slave-Queue des Slave-ThinAgents
	 * 
	 * @return Name der Slave-Queue
	 */
	public String getSlaveQueueName(String slaveAgentId) {
		return dealerNo.trim() + "_" + slaveAgentId.trim() + slaveSuffix.trim();
	}

	/**
	 * Erzeugt für den ThinAgent Master eine eigene Warteschlange und meldet diese an die
	 * Hauptqueue und an den Exchange an. Damit wird ein Routing ausschliesslich für ihn möglich
	 * 
	 * @throws Exception
	 */
	public void setupMasterThinAgentAmq() throws Exception {
		createThinAgentQueue(getExchangeName(), getRoutingKey(masterAgentId), getMasterQueueName());
	}

	/**
	 * Entfernt für den ThinAgent die eigene Warteschlange wieder
	 * 
	 * @throws Exception
	 */
	public void removeMasterThinAgentAmq() throws Exception {
		removeThinAgentQueue(getExchangeName(), getRoutingKey(masterAgentId), getMasterQueueName());
	}
	
	/**
	 * Erzeugt für ein ThinAgent Slave eine eigene Warteschlange und meldet diese an die
	 * Hauptqueue und an den Exchange an. Damit wird ein Routing ausschliesslich für ihn möglich
	 * 
	 * @throws Exception
	 */
	public void setupSlaveThinAgentAmq(String slaveAgentId) throws Exception {
		createThinAgentQueue(getExchangeName(), getRoutingKey(slaveAgentId), getSlaveQueueName(slaveAgentId));
	}

	/**
	 * Entfernt für einen ThinAgent Slave die eigene Warteschlange wieder
	 * 
	 * @throws Exception
	 */
	public void removeSlaveThinAgentAmq(String slaveAgentId) throws Exception {
		removeThinAgentQueue(getExchangeName(), getRoutingKey(slaveAgentId), getSlaveQueueName(slaveAgentId));
	}

	/**
	 * Erzeugt für einen ThinAgent eine eigene Warteschlange und meldet diese an die
	 * Hauptqueue und an den Exchange an. Damit wird ein Routing ausschliesslich für ihn möglich
	 * 
	 * @throws Exception
	 */
	private void createThinAgentQueue(String exchangeName, String routingKey, String queueName) throws Exception {
		boolean retry = false;
		try {
			createQueue(queueName, expire);
		}
		catch (Exception ex)  {
			if (ex.getCause() != null && 
				ShutdownSignalException.class.isAssignableFrom(ex.getCause().getClass())) {
				ShutdownSignalException sex = (ShutdownSignalException)ex.getCause();
				// The queue is deleted together with its binding and declared again with the
				// current expiry, then bound normally below.
				if (sex.getReason() != null && ((AMQP.Channel.Close)sex.getReason()).getReplyCode() == 406) {  // queue x-expires changed ?
					if (sex.getMessage().contains("PRECONDITION_FAILED - inequivalent arg 'x-expires'")) {
						openChannel();
						removeThinAgentQueue(exchangeName, routingKey, queueName);
						createQueue(queueName, expire);
						retry = true;
					}
				}
			}
			if (!retry) {
				throw ex;
			}
		}
		
		// Reached on both the normal and the recreate path, so the binding exists afterwards
		// either way.
		createBinding(exchangeName, routingKey, queueName);
	}
	
	/**
	 * Entfernt für einen ThinAgent die eigene Warteschlange wieder
	 * 
	 * @throws Exception
	 */
	private void removeThinAgentQueue(String exchangeName, String routingKey, String queueName) throws Exception {
		// The binding is removed before the queue is deleted.
		removeBinding(exchangeName, routingKey, queueName);
		deleteQueue(queueName);
	}
	
	public boolean isChannelOpen() {
		if (channel != null) return channel.isOpen();
		return false;
	}
	
	
	/**
	 * Überwacht regelmässig die lokale MessageQueue und versendet alle dort enthaltenen
	 * Elemente an die AMQP-Connection weiter.
	 */
	private class messageHandler extends Thread {
		/**
		 * Every minute this ensures a handler thread is running and wakes it, so messages kept
		 * back by a dropped connection are retried even when nothing new is queued.
		 */
		public void run() {
			// Namen des Threads anpassen
			Thread.currentThread().setName("AMQ Message Queue Timer");
			
			// Solange die Queue gestartet ist buendeln wir alle Nachricten zugleich alle Minute
			while (queueStartet) {
				// MessageHandler im Hintergrund starten wenn er nicht schon laeuft
				if (!inHandler) {
					// inHandler is set inside the new thread, so a handler not yet started when
					// the next tick comes may be started twice.
					messageHandlerThread = new Thread(new Runnable() {
						public void run() {
							try {
								// Namen des Threads anpassen
								Thread.currentThread().setName("AMQ MessageHandler");
								handleMessageQueue();
							}
							catch (InterruptedException ex) {
								// Abbruch ignorieren
							}
						}
					});
					messageHandlerThread.setDaemon(true);
					messageHandlerThread.start();
				}
				
				// Verarbeitungsthread informieren, dass Daten zugestellt werden sollen
				synchronized(queueNotify) {queueNotify.notifyAll();}
				
				// 1-min-warten oder auf interrupt reagieren
				try {
					// The interrupt from stopMessageQueue ends this sleep; the loop then exits
					// because queueStartet is already false.
					Thread.sleep(1 * 60 * 1000);
					}
				catch (InterruptedException ex) {
					logger.info("AMQ Message Queue Timer interrupted");
				}
			}
		}
	}
	
	/**
	 * Startet das Versenden der Messages aus der aktuellen queue an die AMQP connection
	 * 
	 * Wird diese MEthode dauerhaft ausgeführt warten wir regelmässig eine Minute und versenden dann
	 * alle dann vorliegenden Daten in einem Zug.
	 * 
	 */
	public void startMessageQueue() {
		// Nur ausfuehren wenns noch nicht laueft
		if (!isQueueStartet()) {
			// Queue Handling als eigener Thread 
			queueThread = new messageHandler();
			queueThread.setDaemon(true);
			// Set before start so the loop condition in run holds on its first check.
			setQueueStartet(true);
			queueThread.start();
			logger.info("ThinAgent OutQueue handling started");
		}
	}
	
	public void stopMessageQueue() {
		if (isQueueStartet()) {
			// Cleared before the interrupts so neither loop runs again after waking.
			setQueueStartet(false);
			if (queueThread != null) {
				queueThread.interrupt();
			}
			queueThread = null;
			if (messageHandlerThread != null) {
				messageHandlerThread.interrupt();
			}
			messageHandlerThread = null;
			logger.info("ThinAgent OutQueue handling stopped");
		}
	}
	
	/**
	 * Verarbeitet alle noch zum Versand anstehenden Element und verschickt diese an den AMQ.
	 * @throws InterruptedException 
	 * 
	 */
	public void handleMessageQueue() throws InterruptedException {
	    try {
			inHandler = true;
			
			// Nachrichten im Hintergrund verarbeiten solange unsere Handling Queue laeuft
			int skipped = 0;
			while (queueStartet) {
				// Keine sendbaren Daten oder AcK ausstehend: auf weitere Daten oder AcK warten
				if (messageQueue.size()-skipped <= 0 || waitingForAck != null) {
					synchronized(queueNotify) {queueNotify.wait();}
				}
				
				// wenn noch Daten in queue zum versenden pueruefen
				if (messageQueue.size() > 0) {
					// Alle Elemente versenden...
					skipped = 0;;
					// Stops as soon as a message needing acknowledgement is published, keeping one
					// unacknowledged message outstanding.
					while (messageQueue.size()-skipped > 0 && waitingForAck == null) {
						// Verbindung pruefen
						if (!isConnected() || !isChannelOpen()) {
							logger.warning("Connection down. Cannot deliver any messages");
							// Restliche Messages bleiben in der Queue bis die Verbindung wieder steht
							skipped = messageQueue.size();
							break;
						}

						// Element holen und versenden
						Object o = messageQueue.poll();
						// Items of any other type are polled and dropped without being sent.
						if (ThinAgentSyncData.class.isAssignableFrom(o.getClass())) {
							ThinAgentSyncData data = (ThinAgentSyncData)o;
							// HEADER-Daten setzen
							Map<String,Object> headers = new HashMap<String,Object>();
							headers.put("sourceAgentId",agentId);   // Herkunfts-Agent
							headers.put("targetAgentId",data.targetAgentId);   // Ziel-Agent
							headers.put("deviceId",data.deviceId);	      // Geraet das synchronisiert werden soll 
							headers.put("deviceSerial",data.deviceSerial); // Seriennummer des Geraets
							// Absendezeitpunkt festhalten
							try {
								headers.put("serverTime", (new DateTimeAdapter()).marshal(new Date()));
							} 
							catch (Exception e) {
								ErrorHandler.handleException(LogHandler.getHandler(LogManager.logger).logThinAgent, e );
							}
							
				            // Daten senden...
							try {
								// Sendezeitpunkt setzen
								data.updateSendTimestamp();
								// Festhalten, dass wir auf AcK warten
								if (data.waitForAck) waitingForAck = data;
								// Message versenden
								channel.basicPublish(this.getExchangeName(), 
										data.targetAgentId, 
										new AMQP.BasicProperties.Builder()
										 .contentType("text/xml")				// Als xml senden
										 .deliveryMode(2)						// Persistent bis zur Verarbeitung speichern
										 .priority(1)							// Normale Prio
									     .headers(headers)						// Header-Daten
									     .type(data.getClass().getSimpleName())	// Typ = Klassename
									     .appId(Branding.agentName)				// Agent-Name
									     .messageId(String.valueOf(++messageNo)) 	// Message-Id als counter
									     .build(),
									     XMLMapper.toXML(data).getBytes());
								// Erfolg loggen
								if (StringUtils.isNullOrEmpty(data.deviceId)) {
									logger.info("Sending ThinAgent basic data package to agent: " + data.targetAgentId);
								}
								else if (data.fullSync) {
									logger.info("Sending ThinAgent full device data package for DeviceId: " + data.deviceId + " to agent: " + data.targetAgentId);
								}
								else {
									logger.info("Sending ThinAgent device data package for DeviceId: " + data.deviceId + " to agent: " + data.targetAgentId);
								}
							}
							catch (Exception e) {
								ErrorHandler.handleException(logger, e);
								// Wenn senden fehlgeschlagen, einfach ganz ans Ende anhaengen; auf kein AcK warten
								if (waitingForAck == data) waitingForAck = null;
								messageQueue.add(o);
								skipped++;
							}
						}
					}
					
					// Rewrites the store after each pass, so the file always reflects only what is
					// still queued.
					saveMessageQueue();
				}				
			}
	    }
	    catch (InterruptedException ex) {
	    	logger.info("AMQ MessageHandler interrupted");
	    }
	    catch (Exception ex) {
	    	ErrorHandler.handleException(logger, ex);
	    }
	    finally {
			// Lets the timer thread start a new handler after this one ends by interrupt or error.
			inHandler = false;
	    }
	}
	
	public void saveMessageQueue() {
		// Nicht gesendete Nachrichten persistieren
		try {
			// Overwrites the whole file; an empty queue produces a file with only the stream
			// header.
			FileOutputStream fileStream = new FileOutputStream(messageQueueStore);
			ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);
			for (Object o : messageQueue) {
				objectStream.writeObject(o);
			}
			objectStream.close();
			fileStream.close();
		} 
		catch (Exception ex) {
			ErrorHandler.handleException(logger, ex);
		}
	}
	
	public void loadMessageQueue() {
		// Replaces, not merges, any in-memory content with the persisted state.
		messageQueue.clear();
		try {
			if (FileUtils.exists(messageQueueStore)) {
				FileInputStream fileInputStream = new FileInputStream(messageQueueStore);
				ObjectInputStream objectInputStream= new ObjectInputStream(fileInputStream);

				// Read objects
				Object object = null;
				try {
					object = objectInputStream.readObject();
				}
				catch (EOFException  ex  ) {
					// Read objects until we reached the end of the file...
				}
				// Reading ends when EOFException leaves object null; a null written into the
				// stream would end loading early as well.
				while(object != null){            
					messageQueue.add(object);
					object = null;
					try {
						object = objectInputStream.readObject();
					}
					catch (EOFException  ex  ) {
						// Read objects until we reached the end of the file...
					}
			    }
	
				objectInputStream.close();
				fileInputStream.close();
			}
		} 
		catch (Exception ex) {
			ErrorHandler.handleException(logger, ex);
		}		
	}
	
	/**
	 * Reiht ein Sync-Element in die lokale Queue ein. Die Elemente der Queue werden
	 * in der Reihenfolge des Einreihens (FIFO) versendet, sobald ein Channel / Connection möglich ist.
	 * 
	 * @throws Exception
	 */
	public void sendMessage(ThinAgentSyncData data) throws Exception {
		// Daten in die lokale Message-Queue einreihen
		messageQueue.add(data);
		
		// Bei gestarteter Queue das Thread-Handling benachrichtigen - ansonsten Queue persistieren
		if (queueStartet) {
			// Threadhandling benachrichtigen, dass Daten sich in der Queue befinden
			synchronized(queueNotify) {queueNotify.notifyAll();}
		}
		else {
			// Nicht gesendete Nachrichten persistieren
			saveMessageQueue();
		}
	}

	/**
	 * Liefert true wenn die Exchange bereits für ThinAgent initialisiert wurde 
	 *  
	 * @return Flag für Initialisierung
	 */
	public boolean isExchangeInitialized() {
		return exchangeInitialized;
	}

	public boolean isQueueStartet() {
		return queueStartet;
	}

	/**
	 * Synchronized on this instance, while the readers in the threads read the plain field without
	 * synchronization.
	 */
	public synchronized void setQueueStartet(boolean queueStartet) {
		this.queueStartet = queueStartet;
	}

	private class amqRecoveryListener implements ShutdownListener, RecoveryListener {
		@Override
		public void shutdownCompleted(ShutdownSignalException cause) {
			if (cause.isInitiatedByApplication()) {
				logger.warning("The connection to the RabbitMQ Sync server" +
						     " was shut down.");
			}
			else {
				if (cause.getReference() instanceof Channel) {
					int channelNumber = ((Channel)cause.getReference()).getChannelNumber();
					logger.warning("A RabbitMQ consumer was shut down." + 
						     	 " Channel #" + channelNumber + ", ");
				}
				else {
					logger.warning("The connection to the RabbitMQ Sync server" +
							     " got interrupted.");
				}
			}
			// Every shutdown, application-initiated or not, stops the sending threads; queued
			// messages stay in memory.
			stopMessageQueue();
		}
	
		@Override
		public void handleRecovery(Recoverable recoverable) {
			if (recoverable instanceof Connection) {
				logger.info("Connection to the RabbitMQ Sync server was recovered.");
				// Only a recovered connection restarts sending; a recovered channel alone only
				// logs.
				startMessageQueue();
			}
			if (recoverable instanceof Channel) {
				int channelNumber = ((Channel)recoverable).getChannelNumber();
				logger.info("Connection to channel number " + channelNumber + " was recovered.");
			}
		}
	
		@Override
		public void handleRecoveryStarted(Recoverable recoverable) {
			if (recoverable instanceof Connection) {
				logger.warning("Connection to the RabbitMQ Sync server" +
					       " started to recover.");
			}
			if (recoverable instanceof Channel) {
				int channelNumber = ((Channel)recoverable).getChannelNumber();
				logger.warning("Connection to channel number " + channelNumber +
					       " started to recover.");
			}
		}
	}
}
